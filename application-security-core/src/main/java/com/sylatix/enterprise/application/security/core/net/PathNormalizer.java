package com.sylatix.enterprise.application.security.core.net;

public class PathNormalizer {

  private PathNormalizer() {
    // Private constructor preventing instantiation
  }

  /**
   * Clean up or standardize a request path by eliminating redundant and trailing forward slashes.
   *
   * @param requestPath request URL endpoints
   */
  public static String normalizePath(String requestPath) {
    if (requestPath == null) {
      return null;
    } else {
      // Collapses runs of slashes first, then drops trailing ones: "//a///b//" becomes "/a/b", and
      // "/" becomes empty.
      return requestPath.replaceAll("/+", "/").replaceAll("/+$", "");
    }
  }

}
