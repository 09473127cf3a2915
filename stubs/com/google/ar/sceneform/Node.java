// Stand-in for Sceneform's com.google.ar.sceneform.Node (Sceneform is not served).
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

/**
 * A point in the scene graph. Its local position, rotation and scale are relative to its parent
 * node (or to the world under the scene), and its world transform follows the parents. Changing
 * the parent keeps the local transform.
 */
public class Node extends NodeParent {
    private String name = "Node";
    private NodeParent parent;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private Vector3 localScale = new Vector3(1f, 1f, 1f);
    private Renderable renderable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The parent node, or null under the scene or when detached. */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public Scene getScene() {
        NodeParent p = parent;
        while (p instanceof Node) {
            p = ((Node) p).parent;
        }
        return (Scene) p;
    }

    public void setParent(NodeParent newParent) {
        if (parent == newParent) {
            return;
        }
        if (parent != null) {
            parent.children.remove(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.children.add(this);
        }
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position);
    }

    /**
     * Returns the stored quaternion itself rather than a copy as Sceneform does, so changing it in
     * place alters this node's rotation.
     */
    public Quaternion getLocalRotation() {
        return localRotation;
    }

    /**
     * Keeps the caller's quaternion by reference, where Sceneform copies its values in.
     */
    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation;
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale = new Vector3(scale);
    }

    public Vector3 getWorldPosition() {
        Node p = getParent();
        if (p == null) {
            return getLocalPosition();
        }
        Vector3 s = p.getWorldScale();
        Vector3 scaled = new Vector3(localPosition.x * s.x, localPosition.y * s.y, localPosition.z * s.z);
        return Vector3.add(p.getWorldPosition(), p.getWorldRotation().rotateVector(scaled));
    }

    public void setWorldPosition(Vector3 position) {
        Node p = getParent();
        if (p == null) {
            setLocalPosition(position);
            return;
        }
        Vector3 v = p.getWorldRotation().inverted().rotateVector(Vector3.subtract(position, p.getWorldPosition()));
        Vector3 s = p.getWorldScale();
        localPosition = new Vector3(v.x / s.x, v.y / s.y, v.z / s.z);
    }

    public Quaternion getWorldRotation() {
        Node p = getParent();
        // Without a parent node this hands out the stored local rotation itself, where Sceneform
        // gives a copy.
        return p == null ? localRotation : Quaternion.multiply(p.getWorldRotation(), localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        Node p = getParent();
        localRotation = p == null ? rotation : Quaternion.multiply(p.getWorldRotation().inverted(), rotation);
    }

    public Vector3 getWorldScale() {
        Node p = getParent();
        if (p == null) {
            return getLocalScale();
        }
        Vector3 s = p.getWorldScale();
        return new Vector3(s.x * localScale.x, s.y * localScale.y, s.z * localScale.z);
    }

    /** The node's -Y axis in the world. */
    public Vector3 getDown() {
        return getWorldRotation().rotateVector(new Vector3(0f, -1f, 0f));
    }

    /** The node's -Z axis in the world. */
    public Vector3 getForward() {
        return getWorldRotation().rotateVector(new Vector3(0f, 0f, -1f));
    }

    @Override
    public String toString() {
        return name + " " + getWorldPosition();
    }
}
