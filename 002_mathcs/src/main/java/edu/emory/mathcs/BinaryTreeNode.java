/*
 * Generic accessors for a node's parent and its two children, each typed as T.
 */
package edu.emory.mathcs;

public interface BinaryTreeNode<T> {
	public T getParent();
	public T getLeftChild();
	public T getRightChild();
}
