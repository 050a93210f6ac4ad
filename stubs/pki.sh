#!/usr/bin/env bash
# Stand-in for the platform's certificate authority: makes a small test PKI with keytool, for the
# stand-in servers of StubServer and the example service. Keep the folder outside git.
#
#   stubs/pki.sh <dir>      (idempotent: files that exist are kept)
#
# Every store is PKCS12 with password "changeit".
#   ca.p12 / ca.crt                     the CA (CN=Security Stub CA)
#   truststore.p12                      trust store holding the CA (alias "ca")
#   localhost.p12 / .crt                StubServer's server certificate (CN=localhost, SAN dns:localhost, ip:127.0.0.1)
#   example-service.p12 / .crt          the example service (CN=example-service, same SAN; server and client use)
#   vendor-acme.p12 / .crt              an mTLS-only consumer (CN=vendor-acme; client use)
#   saml-signer.p12 / .crt              signs the SAML assertions of /signin/saml (CN=saml-signer)
set -euo pipefail

DIR="${1:?usage: pki.sh <dir>}"
PW=changeit
DAYS=825
mkdir -p "$DIR"
cd "$DIR"

kt() { keytool "$@" -storetype PKCS12 -storepass "$PW" 2>&1 | grep -v -e '^Certificate was added' -e '^Certificate reply was installed' || true; }

if [ ! -f ca.p12 ]; then
  rm -f ca.crt
  kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Security Stub CA" \
     -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign -keystore ca.p12
fi
[ -f ca.crt ] || kt -exportcert -rfc -alias ca -keystore ca.p12 -file ca.crt
[ -f truststore.p12 ] || kt -importcert -noprompt -alias ca -file ca.crt -keystore truststore.p12

# leaf NAME EXT...  : key pair in NAME.p12 (alias NAME) with a CA-signed certificate chain, and NAME.crt
leaf() {
  local name="$1"; shift
  [ -f "$name.p12" ] && [ -f "$name.crt" ] && return 0
  rm -f "$name.p12" "$name.crt" "$name.csr"
  kt -genkeypair -alias "$name" -keyalg RSA -keysize 2048 -validity "$DAYS" -dname "CN=$name" -keystore "$name.p12"
  kt -certreq -alias "$name" -keystore "$name.p12" -file "$name.csr"
  kt -gencert -alias ca -keystore ca.p12 -infile "$name.csr" -outfile "$name.crt" -rfc -validity "$DAYS" "$@"
  kt -importcert -noprompt -alias ca -file ca.crt -keystore "$name.p12"
  kt -importcert -noprompt -alias "$name" -file "$name.crt" -keystore "$name.p12"
  kt -delete -alias ca -keystore "$name.p12"
  rm -f "$name.csr"
}

SAN="san=dns:localhost,ip:127.0.0.1"
leaf localhost       -ext "$SAN" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
leaf example-service -ext "$SAN" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth,clientAuth
leaf vendor-acme     -ext ku:c=digitalSignature,keyEncipherment -ext eku=clientAuth
leaf saml-signer     -ext ku:c=digitalSignature

echo "Test PKI in $(pwd) (password $PW):"
ls -1 ./*.p12 ./*.crt
