/*
 * Turns elapsed wall-clock time into a 4×4 transform that loops a rotation, a sine-wave scale and
 * a sine-wave translation, each with its own period. The constructor records the start time and
 * enables motions from a bit mask, and the setters change axes, periods, ranges, offset and flags.
 * Each update recomputes the matrix from the time passed in, which must come from the same
 * millisecond clock as System.currentTimeMillis. getAnimationMatrix returns that same array, so
 * callers see it change after the next update.
 */
package com.briderex.android.rendering;

import android.opengl.Matrix;

import com.google.ar.sceneform.math.Vector3;

public class ObjectAnimator {
    /**
     * Default period in milliseconds for all three motions.
     */
    public static final int PERIOD_DEFAULT = 2000;

    /**
     * Bit flags that can be combined: TYPE_ROTATION | TYPE_SCALE = 5 enables rotation and scale.
     */
    public static final int TYPE_ROTATION = 1;
    public static final int TYPE_TRANSLATION = 2;
    public static final int TYPE_SCALE = 4;

    //Static definiton parameters: animated axis, periods and range;
    private int type;
    private long startTime;
    private long currentTime;
    private float elapsed;

    private float rotPeriod = PERIOD_DEFAULT;
    private float transPeriod = PERIOD_DEFAULT;
    private float scalePeriod = PERIOD_DEFAULT;
    private Vector3 transAxis = new Vector3(0.0f, 1.0f,0.0f);;
    private Vector3 rotAxis = new Vector3(0.0f, 1.0f,0.0f);;
    private Vector3 scaleAxis = new Vector3(1.0f,1.0f,1.0f);
    /**
     * Constant shift added to the oscillating translation; it is applied only when translation is
     * enabled.
     */
    private Vector3 transOffset = new Vector3(0.0f,0.0f,0.0f);

    private float transRange = 1.0f;
    private float scaleRange = 1.0f;

    //Animaton states
    private boolean isRotationEnabled = false;
    private boolean isTranslationEnabled = false;
    private boolean isScaleEnabled = false;

    //Computed animation values;
    private float[] rotMat = new float[16];
    private float[] transMat = new float[16];
    private float[] scaleMat = new float[16];

    //Animation output
    private float[] animMat = new float[16];

    /**
     * Starts the clock now, so each motion's phase counts from construction, and flags not set in
     * the mask stay false. Example: 3 enables rotation and translation.
     */
    public ObjectAnimator (int dynamicIn) {
        this.type = dynamicIn;
        this.startTime = System.currentTimeMillis();

        if ((dynamicIn & TYPE_TRANSLATION) > 0)
            this.isTranslationEnabled = true;
        if ((dynamicIn & TYPE_ROTATION) > 0)
            this.isRotationEnabled = true;
        if ((dynamicIn & TYPE_SCALE) > 0)
            this.isScaleEnabled = true;
    }

    //Rotation properties
    public void setRotationPeriod(int period) {
        // A period of 0 makes update divide by zero and fill the matrix with NaN.
        this.rotPeriod = period;
    }
    //Translation properties
    public void setTranslationPeriod(int period) {
        this.transPeriod = period;
    }
    //Scale properties
    public void setScalePeriod(int period) {
        this.scalePeriod = period;
    }

    /**
     * Each overload sets all three flags, so the shorter ones turn off translation and scale.
     */
    public void setEnabled(boolean rotEnabled) {
        this.setEnabled(rotEnabled, false, false);
    }
    public void setEnabled(boolean rotEnabled, boolean transEnabled) {
        this.setEnabled(rotEnabled, transEnabled, false);
    }
    public void setEnabled(boolean rotEnabled, boolean transEnabled, boolean scaleEnabled) {
        this.isRotationEnabled = rotEnabled;
        this.isTranslationEnabled = transEnabled;
        this.isScaleEnabled = scaleEnabled;
    }

    public void setRanges(float transRangeIn) {
        this.transRange = transRangeIn;
    }
    public void setRanges(float transRangeIn, float scaleRangeIn) {
        this.transRange = transRangeIn;
        this.scaleRange = scaleRangeIn;
    }

    /**
     * The shorter overloads keep the axes not passed in; the vectors are stored by reference, not
     * copied.
     */
    public void setAxis(Vector3 axisIn) {
        this.setAxis(axisIn, this.transAxis, this.scaleAxis);
    }
    public void setAxis(Vector3 rotAxisIn, Vector3 transAxisIn) {
        this.setAxis(rotAxisIn, transAxisIn, this.scaleAxis);
    }
    public void setAxis(Vector3 rotAxisIn, Vector3 transAxisIn, Vector3 scaleAxisIn) {
        this.rotAxis = rotAxisIn;
        this.transAxis = transAxisIn;
        this.scaleAxis = scaleAxisIn;
    }

    public void setTranslationOffset(Vector3 offset){
        this.transOffset = offset;
    }

    public void update(long currentTime) {
        this.currentTime = currentTime;
        this.elapsed = (float) (currentTime - this.startTime);

        //Update rotation motion
        if (this.isRotationEnabled) {
            float dynDegrees = 360.0f;
            // Elapsed time modulo the period: period 2000 and elapsed 5000 give 1000, which maps
            // to 180 degrees below.
            float rotation = elapsed - (float) Math.floor(elapsed / rotPeriod) * rotPeriod;

            float rotAngle = rotation * dynDegrees / rotPeriod;
            Matrix.setRotateM(rotMat, 0, rotAngle, rotAxis.x, rotAxis.y, rotAxis.z);
        }
        else {
            Matrix.setIdentityM(rotMat, 0);
        }

        //Update scale motion
        Matrix.setIdentityM(scaleMat, 0);
        // The diagonal is scaleAxis × scaleRange × sin of the phase, so it passes through zero and
        // goes negative. With period 2000 it is zero at 0 and 1000 ms, scaleAxis × scaleRange at
        // 500 ms, and the negation of that at 1500 ms.
        if (this.isScaleEnabled) {
            float dynPI = (float) (2*Math.PI);
            float scaleStep = elapsed - (float) Math.floor(elapsed / scalePeriod) * scalePeriod;

            float angleStep = scaleStep * dynPI / scalePeriod;

            Vector3 scaleVector = this.scaleAxis.scaled(this.scaleRange * (float)Math.sin(angleStep));
            scaleMat[ 0] = scaleVector.x;
            scaleMat[ 5] = scaleVector.y;
            scaleMat[10] = scaleVector.z;
        }

        // The product is rotation × scale, so a point is scaled first and then rotated.
        Matrix.multiplyMM(animMat, 0, rotMat, 0, scaleMat, 0);

        //Update Translation motion
        if (this.isTranslationEnabled) {
            float dynPI = (float) (2*Math.PI);
            float transStep = elapsed - (float) Math.floor(elapsed / transPeriod) * transPeriod;

            float angleStep = transStep * dynPI / transPeriod;

            Vector3 translationVector = this.transAxis.scaled(this.transRange * (float)Math.sin(angleStep));
            // translateM multiplies animMat on the right by the translation, so the sine offset
            // and transOffset run along the rotated and scaled axes rather than the parent's axes.
            Matrix.translateM(animMat, 0,
                translationVector.x + this.transOffset.x,
                translationVector.y + this.transOffset.y,
                translationVector.z + this.transOffset.z);
        }
    }

    /**
     * Returns the internal array itself, which the next update overwrites.
     */
    public float[] getAnimationMatrix() {
        return this.animMat;
    }

}
