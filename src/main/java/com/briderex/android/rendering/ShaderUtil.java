package com.briderex.android.rendering;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Compiles shaders from raw resources and reports GL errors.
 */
public class ShaderUtil {

    /**
     * Compiles the shader source in the raw resource; returns the shader, or 0 when it does not
     * compile.
     */
    public static int loadGLShader(String tag, Context context, int type, int resId) throws IOException {
        String code;
        try (InputStream in = context.getResources().openRawResource(resId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            code = scanner.hasNext() ? scanner.next() : "";
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Log.e(tag, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Throws when GL reports an error after the given step.
     */
    public static void checkGLError(String tag, String label) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(tag, label + ": glError " + error);
            throw new RuntimeException(label + ": glError " + error);
        }
    }
}
