package com.sylatix.enterprise.application.security.core.policy.manager.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Tree container class for holding associated service nodes.
 */
@Getter
@EqualsAndHashCode
public class PolicyTreeContainer implements Serializable {
    
    private static final long serialVersionUID = -8241180669340616920L;
    
    /**
     * Root nodes in insertion order. Lookups return the first root whose name matches, so a later
     * root with the same name is never found.
     */
    private final List<PolicyTreeNode> policyNodes = new ArrayList<>();
    
    /**
     * Adds a root node to the container.
     * @param policyNode Relevant root node with credential entities.
     */
    public void addPolicyNode(final PolicyTreeNode policyNode) {
        policyNodes.add(policyNode);
    }
    
    /**
     * Add a path with the list of child paths.
     * @param resource Full string path containing all nodes, delimited by "/".
     * @return node representing the "deepest" node in the resource list. IE: "folder1/folder2" will be "folder2"
     */
    public PolicyTreeNode addPath(final String resource) {
        // Only the first path segment selects the root, and a leading slash is ignored. Example:
        // "/a/b" and "a/c" share root a.
        final PolicyTreeNode existingRootNode = getExistingRootNode(resource);
        
        PolicyTreeNode resourceNode = null;
        
        // The whole resource string, root segment included, is handed to the existing root.
        if (existingRootNode != null) { // add remaining paths to existing domain
            resourceNode = existingRootNode.addPath(resource);
            
        } else { // add all nodes under a new root node
            final String[] paths = resource.split("/"); // split path into nodes
            
            // handle leading slashes by copying only actual paths
            final String[] resources = paths.length > 1 && paths[0].isEmpty() ? Arrays.copyOfRange(paths, 1, paths.length) : paths;
            
            // A path made only of slashes splits into nothing, so no root is added and null is
            // returned.
            if (resources.length > 0) { // valid end point
                
                final PolicyTreeNode newRootNode = new PolicyTreeNode(resources[0], null); // add root
                
                if (resources.length > 1) { // add n > 1 nodes
                    resourceNode = newRootNode.addFolders(Arrays.copyOfRange(resources, 1, resources.length));
                } else { // only one resource folder in tree
                    resourceNode = newRootNode;
                }
                
                addPolicyNode(newRootNode);
            }
        }
        return resourceNode;
    }
    
    /**
     * Gets the PolicyNode associated with the resource path and allowed actions.
     * @param folderTreePath Tree path to access provider resource.
     * @param action Action that will be executed for this policy on the resource.
     * @return policyTreeNode associated with the folderTree folder path, or null if not found.
     */
    public PolicyTreeNode getPathNode(final String folderTreePath, final String action) {
        
        // finds the root node from the absolute path
        final PolicyTreeNode rootNode = getExistingRootNode(PolicyTreeNode.getAbsolutePath(folderTreePath));
        
        PolicyTreeNode pathNode = null;
        
        // Null when no root matches the first segment of the path.
        if (rootNode != null) {
            pathNode = rootNode.getPathNode(folderTreePath, action);
        }
        
        return pathNode;
    }
    
    /**
     * Gets the root policy tree node for a given endpoint.
     * @param resource String endpoint to use to find a provider container.
     * @return The matching root node, or null if not present.
     */
    private PolicyTreeNode getExistingRootNode(String resource) {
        
        PolicyTreeNode rootNode = null;
        final String rootName;
        
        // Example: "/a/b" splits to ["", a, b] and "a/b" to [a, b]; both look up root a.
        final String[] splitResource = resource.split("/");
        
        // A path made only of slashes has no segments and finds no root.
        if (splitResource.length > 0) {
            
            /*
             * handle absolute and relative paths, ie: absolute might be
             * "/folder/subfolder" while resource is "subfolder". Get the root
             * domain.
             */
            if (splitResource[0].isEmpty() && splitResource.length > 1) {
                rootName = splitResource[1];
            } else {
                rootName = splitResource[0];
            }
            
            for (PolicyTreeNode rootPolicyNode : policyNodes) {
                
                if (rootName.equals(rootPolicyNode.getName())) {
                    rootNode = rootPolicyNode;
                    break;
                }
            }
        }
        
        return rootNode;
    }
}
