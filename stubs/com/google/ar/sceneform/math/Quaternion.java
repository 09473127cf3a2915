// Stand-in for Sceneform's com.google.ar.sceneform.math.Quaternion (Sceneform is not served).
package com.google.ar.sceneform.math;

/** A unit rotation quaternion (x, y, z, w). */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        float l = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (l == 0f) {
            return;
        }
        this.x = x / l;
        this.y = y / l;
        this.z = z / l;
        this.w = w / l;
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    /** A turn of the given degrees about the axis. */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        Vector3 a = axis.normalized();
        double half = Math.toRadians(degrees) / 2;
        float s = (float) Math.sin(half);
        return new Quaternion(a.x * s, a.y * s, a.z * s, (float) Math.cos(half));
    }

    /** The product a·b: first b, then a. */
    public static Quaternion multiply(Quaternion a, Quaternion b) {
        return new Quaternion(
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    public Quaternion inverted() {
        return new Quaternion(-x, -y, -z, w);
    }

    public Vector3 rotateVector(Vector3 v) {
        // v + 2w(q×v) + 2 q×(q×v)
        Vector3 q = new Vector3(x, y, z);
        Vector3 t = Vector3.cross(q, v).scaled(2f);
        return Vector3.add(Vector3.add(v, t.scaled(w)), Vector3.cross(q, t));
    }

    /**
     * The rotation that turns the local +Z axis toward forward, with local +Y as close to up as
     * the forward direction allows.
     */
    public static Quaternion lookRotation(Vector3 forward, Vector3 up) {
        Vector3 f = forward.normalized();
        Vector3 r = Vector3.cross(up, f).normalized();
        if (r.length() == 0f) {
            r = Vector3.cross(new Vector3(0f, 0f, 1f), f).normalized();
        }
        Vector3 u = Vector3.cross(f, r);
        // Columns r, u, f form the rotation matrix.
        float trace = r.x + u.y + f.z;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            return new Quaternion((u.z - f.y) / s, (f.x - r.z) / s, (r.y - u.x) / s, 0.25f * s);
        } else if (r.x > u.y && r.x > f.z) {
            float s = (float) Math.sqrt(1f + r.x - u.y - f.z) * 2f;
            return new Quaternion(0.25f * s, (u.x + r.y) / s, (f.x + r.z) / s, (u.z - f.y) / s);
        } else if (u.y > f.z) {
            float s = (float) Math.sqrt(1f + u.y - r.x - f.z) * 2f;
            return new Quaternion((u.x + r.y) / s, 0.25f * s, (f.y + u.z) / s, (f.x - r.z) / s);
        } else {
            float s = (float) Math.sqrt(1f + f.z - r.x - u.y) * 2f;
            return new Quaternion((f.x + r.z) / s, (f.y + u.z) / s, 0.25f * s, (r.y - u.x) / s);
        }
    }

    /** Spherical interpolation from a (t = 0) to b (t = 1) along the shorter arc. */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        float dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        float sign = 1f;
        if (dot < 0f) {
            dot = -dot;
            sign = -1f;
        }
        float wa = 1f - t;
        float wb = t;
        if (dot < 0.9995f) {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            wa = (float) (Math.sin((1 - t) * theta) / sin);
            wb = (float) (Math.sin(t * theta) / sin);
        }
        wb *= sign;
        return new Quaternion(wa * a.x + wb * b.x, wa * a.y + wb * b.y, wa * a.z + wb * b.z,
                wa * a.w + wb * b.w);
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
