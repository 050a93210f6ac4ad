package com.sylatix.enterprise.application.security.core.policy.manager.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * The Class PolicyTreeNode represents one node of a Policy Tree built from the security policies of the system. This node 
 * also keeps track of the actions and policy contexts in order to evaluate if a certain request should be permitted or denied based on the folder hierarchy.
 *
 */
@EqualsAndHashCode(exclude = "parent")
public class PolicyTreeNode implements Serializable
{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 3102722391178680641L;
	
	/** The name. (i.e. the path that I'm representing) */
	private final String name;
	
	/** The parent. Null in case that I'm the root node. */
	private final PolicyTreeNode parent;
	
	/** The children. This Map holds together all the children of this node. The key is used in order to easily search the next node. */
	private final Map<String, PolicyTreeNode> children = new HashMap<>();
	
	/** This map holds together all the actions that I represent together with the PolicyContexts of the security policies that are adding me. */
	private final Map<String, List<PolicyContext>> providerPolicyContextListMap = new HashMap<>();
	
	/**
	 * Instantiates a new PolicyTreeNode.
	 *
	 * @param name - String Name of the node
	 * @param parent - PolicyTree. Node's parent
	 */
	public PolicyTreeNode(String name, PolicyTreeNode parent) {
		super();
		// Parent is left out of equals and hashCode because the parent's equals compares its
		// children, which would compare their parent again without end. Equality covers name,
		// children and actions, so a node used as a hash key must not change after it is inserted.
		this.name = name;
		this.parent = parent;
	}

	
	/**
	 * Loops and create the necessary nodes based on the hierarchy of the passed parameter.
	 *
	 * @param hierarchy - String array, holds together the hierarchy (each level) of the passed path
	 * @return PolicyTree This represents the node of the last folder of the path
	 */
	protected PolicyTreeNode addFolders(String[] hierarchy) {

        // The hierarchy must hold at least one element. An existing child is reused, so
        // overlapping paths share nodes. For example, on node "api", ["v1","users"] and then
        // ["v1","roles"] both hang under one "v1".
        PolicyTreeNode node = children.get(hierarchy[0]);

        if (node == null) {
        	node = new PolicyTreeNode(hierarchy[0], this);
            children.put(hierarchy[0], node);
        }
        
        // Returns the deepest node, not this one.
        if (hierarchy.length > 1) {
           return node.addFolders(Arrays.copyOfRange(hierarchy, 1, hierarchy.length));
        }
        
        return node; 
    }

	
	/**
	 * Gets the ids nodes of this tree. The ids are identify by the '{' character at the beginning of it's name.
	 *
	 * @return List of PolicyTree starting with '{'
	 */
	private List<PolicyTreeNode> getIdNodes() {
        List<PolicyTreeNode> idNodes = new ArrayList<>();
        for (Map.Entry<String, PolicyTreeNode> entry : children.entrySet()) {
            String key = entry.getKey();
            // A child whose name starts with "{" is a placeholder that matches any single segment.
            if (key.startsWith("{")) {
                idNodes.add(entry.getValue());
            }
        }
        return idNodes;
    }
	
	
	/**
	 * Validates if the passed name is equals to this node or if I'm an Id node.
	 *
	 * @param name - String Name of the node to validate
	 * @return true, if successful
	 */
	private boolean validateNodeName(String name) {
		if (name.equals(this.name)) {
			return true;
		}
		// An id node accepts any requested name at its level.
		return this.name.startsWith("{");
	}
	
	
	/**
	 * Navigates through all the nodes of the Policy Tree searching for the final node that has the action permitted for the passed path.
	 *
	 * @param hierarchy - String array with the path split with the character "/"
	 * @param action - String Method to check existance (GET, POST, DELETE, etc.)
	 * @return PolicyTreeNode node of the tree that represents the final resource of the path
	 */
	protected PolicyTreeNode getHierarchyPolicyNode(String[] hierarchy, String action) {		

		// hierarchy[0] is matched against this node itself, so the path must start with this
		// node's name (or this must be an id node). The hierarchy must not be empty.
		if (validateNodeName(hierarchy[0])) {
			if (1 == hierarchy.length) {
				return this;
			}
			// The exact-name child comes first, so it wins when it holds the action. Id children
			// are tried after it.
			List<PolicyTreeNode> childNodes = getChildNodes(hierarchy);
			PolicyTreeNode wrongNode = null;
			for (int i = 0; i < childNodes.size(); i++) {
				// The first candidate whose subtree ends on a node holding the action is returned
				// at once. Otherwise the last candidate seen with some other action is kept.
				PolicyTreeNode possibleNode = childNodes.get(i).getHierarchyPolicyNode(Arrays.copyOfRange(hierarchy, 1, hierarchy.length), action);
				if (possibleNode != null && possibleNode.getActions().contains(action)) {
					return possibleNode;
				}
				if (possibleNode != null && !possibleNode.getActions().isEmpty()) {
					wrongNode = possibleNode;
				}				
				// The choice is made on the last candidate. With no candidates the loop is skipped
				// and null is returned.
				if (i == childNodes.size()-1) {
					return getNodeToReturn(wrongNode, possibleNode);
				}
			}			
		}
		return null;
	}
	
	
	/**
	 * Chooses the node to return once all the candidate children have been checked.
	 *
	 * @param wrongNode - PolicyTreeNode Node that has at least one action defined but not the same one as the request
	 * @param possibleNode - PolicyTreeNode Node defined on the Policy Tree that matches the request
	 * @return PolicyTreeNode node that should be returned to define if the request should be permitted or forbidden 
	 */
	private PolicyTreeNode getNodeToReturn(PolicyTreeNode wrongNode, PolicyTreeNode possibleNode) {
		// A node with other actions is preferred over the last candidate's result, which may be
		// null or hold no actions.
		if (wrongNode != null) {
			return wrongNode;
		}
		return possibleNode;
	}
	
	
	/**
	 * This method search through all the children nodes of the current node and returns them.
	 *
	 * @param hierarchy - String array with the path split with the character "/"
	 * @return List of PolicyTreeNode of all the children nodes that can match with the next level of the hierarchy
	 */
	private List<PolicyTreeNode> getChildNodes(String[] hierarchy) {
		
		List<PolicyTreeNode> childNodes = new ArrayList<>();
		
		// hierarchy[1] exists because the caller returns earlier when only one level is left.
		PolicyTreeNode matchingChild = children.get(hierarchy[1]);
		
		if (matchingChild != null) {
			childNodes.add(matchingChild);
		}
		
		childNodes.addAll(getIdNodes());
				
		return childNodes;
	}
	
	/**
	 * Remove elements from a string array based on the character that is passed.
	 *
	 * @param input - Array of string to be pruned
	 * @param deleteMe - String character to be matched
	 * @return String[] with all the elements that are different from the character
	 */
	private String[] removeElements(String[] input,
			String deleteMe) {
		List<String> result = new ArrayList<>();

		for (String element : input) {
			if (!deleteMe.equals(element)) {
				result.add(element);
			}
		}
		return result.toArray(new String[0]);
	}
	
	
	/**
	 * Gets the actions that are representing in this tree.
	 *
	 * @return Set of string that are all the actions of this node (GET, POST, DELETE, etc.)
	 */
	public Set<String> getActions(){
		// This is the map's live key set, so later additions show through it.
		return providerPolicyContextListMap.keySet();
	}
	
	/**
	 * Gets the parent of this node (if it exists).
	 *
	 * @return PolicyTree that represents the parent of this node or null if this node is the root
	 */
	public PolicyTreeNode getParent() {
		return parent;
	}


	/**
	 * Gets the name of this node.
	 *
	 * @return String name that this node represents
	 */
	public String getName() {
		return name;
	}


	/**
	 * Builds the tree (nodes) based on the passed path.
	 *
	 * @param path - String path used in order to build the policy tree
	 * @return PolicyTreeNode node of the last resource of the path, or null if the path has no resources
	 */
	public static PolicyTreeNode buildTree(String path) {
		// A leading "/" yields an empty first element, which is dropped. For example,
		// "/api/v1/users" makes root "api" and returns the "users" node, so the root is reached
		// through getParent. "/" splits to nothing and gives null.
		String paths[] = path.split("/");
		String resources[] = paths;
		if (paths.length > 1 && paths[0].isEmpty()) {
			resources = Arrays.copyOfRange(paths, 1, paths.length);
		}
		PolicyTreeNode root = null;
		if(resources.length > 0) {
			root = new PolicyTreeNode(resources[0], null);
			if (resources.length > 1) {
				return root.addFolders(Arrays.copyOfRange(resources, 1, resources.length));
			}
		}
		return root;
	}
	
	
	/**
	 * Adds new nodes representing the different folders of the path passed for parameter.
	 *
	 * @param path - String that will be added as resources behind this node (the folders and the final one)
	 * @return the policy tree node
	 */
	public PolicyTreeNode addPath(String path) {
		String hierarchy[] = path.split("/");
		String resources[] = hierarchy;
		if (hierarchy.length > 1 && hierarchy[0].isEmpty()) {
			resources = Arrays.copyOfRange(hierarchy, 1, hierarchy.length);
		}

		if (resources.length > 0) {
			// If the first segment is not this node's name, the whole path goes beneath this node.
			// If it is, that segment stands for this node. On "api", both "/api/v2" and "/v2" add
			// "v2" under it.
			if (!name.equals(resources[0])) {
				return addFolders(resources);
			} 
			if (resources.length > 1) {
				return addFolders(Arrays.copyOfRange(resources, 1, resources.length));
			}
		}
		return this;
	}

	
	/**
	 * Checks for special characters such as '?' that should not be stored on the Policy Tree.
	 *
	 * @param path - String path being considered to be added to the Policy Tree
	 * @return String path that incorporates all the checks for special characters
	 */
	public static String getAbsolutePath(String path) {
		// Cuts the query, plus one slash just before it. For example, "users/?a=1" becomes "users"
		// and "?a=1" becomes an empty segment. Input without '?' is returned as is.
		int queryIndex = path.indexOf('?');

		if (queryIndex > 0) {
			String queryPath = path.substring(0, queryIndex);
			if (queryPath.lastIndexOf('/') == queryPath.length() - 1) {
				return queryPath.substring(0, queryPath.lastIndexOf('/'));
			}
			return queryPath;
		}
		if (queryIndex == 0) {
			return "";
		}
		return path;
	}
	
	
	/**
	 * Navigates through all the Policy Tree with a certain Path and Action.
	 *
	 * @param path - String Path to be validated on the tree
	 * @param action - String Action to be validated on the tree
	 * @return the PolicyTreeNode node of the last resource of the path
	 */
	public PolicyTreeNode getPathNode(String path, String action) {
		String[] hierarchy = path.split("/");

		if (hierarchy.length > 0 && "".equals(hierarchy[0])) {
			hierarchy = Arrays.copyOfRange(hierarchy, 1, hierarchy.length);
		}

		// Each segment is cleaned separately, so "/api/users?id=3" becomes ["api","users"].
		for (int index = 0; index < hierarchy.length; index++) {
			hierarchy[index] = getAbsolutePath(hierarchy[index]);
		}

		// Empty segments, from "//" or from a segment that was only a query, are dropped. At least
		// one segment must remain.
		hierarchy = removeElements(hierarchy, "");

		return getHierarchyPolicyNode(hierarchy, action);
	}


	/**
	 * Compares if the passed parameters are the same or if they have the same structure.
	 *
	 * @param reference - PolicyTreeNode reference node being considered
	 * @param request - PolicyTreeNode request node being considered
	 * @param token - PolicyTreeNode token node being considered
	 * @return true, if successful
	 */
	public static boolean compare(PolicyTreeNode reference, PolicyTreeNode request, PolicyTreeNode token) {
		// Walks the three parent chains in step. It is true only when all three reach null
		// together, so they must be at the same depth. At each level the reference's own name is
		// not compared unless it is an id.
		boolean equal = false;

		if(reference == null && request == null && token == null) {
			equal = true;
		}
		else if(reference != null && request != null && token != null) {
			// an id node in the reference matches any name
			if (reference.getName().startsWith("{") || request.getName().equals(token.getName())) {
				equal = compare(reference.getParent(), request.getParent(), token.getParent());
			}	
		}
		
		return equal;
	}


	/**
	 * Gets the provider policy context list.
	 *
	 * @param action - String Action to obtain
	 * @return List of policy context objects that represents the key associated with the security policies that added this node to the Policy Tree
	 */
	public List<PolicyContext> getProviderPolicyContextList(String action) {
		// Null for an unknown action. Otherwise this is the stored list itself.
		return providerPolicyContextListMap.get(action);
	}
	
	
	/**
	 * Adds the policy context to the list.
	 *
	 * @param action - String Action to add
	 * @param context - PolicyContext Key that represents the security policy that has added this action to the resource
	 */
	public void addProviderPolicyContextList(String action, PolicyContext context) {
		// The first context for an action is stored even when null. Later ones are added only when
		// non-null and not already present by equals.
		List<PolicyContext> policyContexts = providerPolicyContextListMap.get(action);

		if (policyContexts != null) {
			if (context != null && !policyContexts.contains(context)) {
				policyContexts.add(context);
			}
		} else {
			policyContexts = new ArrayList<>();
			policyContexts.add(context);
		}

		providerPolicyContextListMap.put(action, policyContexts);
	}
	
}
