// Stand-in for Sceneform's com.google.ar.sceneform.collision.Ray (Sceneform is not served).
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

/** A half line from an origin along a unit direction. */
public class Ray {
    private final Vector3 origin;
    private final Vector3 direction;

    public Ray(Vector3 origin, Vector3 direction) {
        this.origin = new Vector3(origin);
        this.direction = direction.normalized();
    }

    public Vector3 getPoint(float distance) {
        return Vector3.add(origin, direction.scaled(distance));
    }
}
