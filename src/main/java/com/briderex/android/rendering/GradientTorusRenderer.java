/*
 * Loads a torus mesh from the app assets into GL buffers, builds a shader program, and draws the
 * mesh with a start-to-end color gradient, directional lighting and alpha blending.
 * createOnGlThread must run first on the GL thread, because every other GL call here uses the
 * program, uniform locations and buffer ids it sets. setSize and setColors push uniforms to the
 * program right away, while updateModelMatrix and setMaterialProperties only store values that
 * draw uploads later. Each frame a caller updates the model matrix, which an attached
 * ObjectAnimator can advance, and then calls draw with the camera matrices.
 */
package com.briderex.android.rendering;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briderex.android.bonnbaskets.R;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class GradientTorusRenderer {
    private static final String TAG = GradientTorusRenderer.class.getSimpleName();

    private static final int COORDS_PER_VERTEX = 3;

    private static final float DEF_PIPE_RADIUS = 0.5f;

    /**
     * Light direction in model space with unit length (0.25² + 0.866² + 0.433² ≈ 1); w is 0, so
     * the model-view transform in draw rotates and scales it but never translates it.
     */
    private static final float[] LIGHT_DIRECTION = new float[] { 0.25f, 0.866f,
        0.433f, 0.0f };
    /**
     * Scratch output for the light direction in view space, reused on every draw instead of
     * allocating a new array.
     */
    private final float[] viewLightDirection = new float[4];

    private int program;
    private int modelViewUniform;
    private int modelViewProjectionUniform;

    private int texCoordAttribute;
    private int startColorUniform;
    private int endColorUniform;
    private int torusPipeRadiusUniform;

    private static final float[] DEF_START_COLOR = new float[] {0.250f, 0.866f, 0.433f, 0.5f};
    private static final float[] DEF_END_COLOR =   new float[] {0.450f, 0.566f, 0.233f, 0.5f};
    /**
     * Value sent as u_pipeRadius: the fraction of the scaled size left after subtracting the pipe
     * radius, computed in setSize.
     */
    private float torusPipePercent;
    private float[] startColor = new float[4];
    private float[] endColor = new float[4];

    private int lightingParametersUniform;
    private int materialParametersUniform;

    private int positionAttribute;
    private int normalAttribute;

    // Object buffers and their layout.
    private int vertexBufferId;
    /**
     * Byte offsets of the three attribute blocks inside the single vertex buffer; the blocks
     * follow one another rather than being interleaved per vertex.
     */
    private int verticesBaseAddress;
    private int texCoordsBaseAddress;
    private int normalsBaseAddress;
    private int indexBufferId;
    /**
     * Number of short indices uploaded, used as the element count in glDrawElements.
     */
    private int indexCount;

    // Animation parameters.
    ObjectAnimator animator = null;
    public ObjectAnimator getAnimator() {
        return animator;
    }
    public void setAnimator(ObjectAnimator animator) {
        this.animator = animator;
    }

    // Rendering sates
    private ObjectRenderer.BlendMode blendMode = ObjectRenderer.BlendMode.Grid;

    //Matrixes
    private final float[] modelMatrix =new float[16];
    /**
     * createOnGlThread resets this to identity, so a size set before that call is lost; setSize
     * writes only the three diagonal entries.
     */
    private final float[] scaleMatrix =new float[16];
    private final float[] modelViewMatrix =new float[16];
    private final float[] modelViewProjectionMatrix =new float[16];

    // Set some default material properties to use for lighting.
    private float ambient = 0.3f;
    /**
     * draw packs these four into u_MaterialParameters as x, y, z and w.
     */
    private float diffuse = 1.0f;
    private float specular = 1.0f;
    private float specularPower = 6.0f;

    /**
     * Must run on the thread that owns the GL context; throws IOException if the torus model asset
     * cannot be opened or read.
     */
    public void createOnGlThread(Context context) throws IOException {
        // Load the shaders.
        int vertexShader = ShaderUtil.loadGLShader(TAG, context,
            GLES20.GL_VERTEX_SHADER, R.raw.torus_vertex);

        int gradientTorusFragmentShader = ShaderUtil.loadGLShader(TAG, context,
            GLES20.GL_FRAGMENT_SHADER, R.raw.gradient_torus_fragment);

        // Create the final GL program
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, gradientTorusFragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        ShaderUtil.checkGLError(TAG, "Program creation");

        // Set the uniform references.
        this.modelViewUniform = GLES20.glGetUniformLocation(program, "u_ModelView");
        this.modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");

        this.positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        this.normalAttribute = GLES20.glGetAttribLocation(program, "a_Normal");

        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        startColorUniform = GLES20.glGetUniformLocation(program,"u_startColor");
        endColorUniform = GLES20.glGetUniformLocation(program,"u_endColor");
        torusPipeRadiusUniform = GLES20.glGetUniformLocation(program,"u_pipeRadius");

        // These assignments only store the defaults in fields and no glUniform call follows, so
        // the shader gets colors and pipe radius only once setColors and setSize are called.
        startColor = DEF_START_COLOR;
        endColor = DEF_END_COLOR;
        torusPipePercent = 0.5f;

        this.lightingParametersUniform = GLES20.glGetUniformLocation(program, "u_LightingParameters");
        this.materialParametersUniform = GLES20.glGetUniformLocation(program, "u_MaterialParameters");

        ShaderUtil.checkGLError(TAG, "Program parameters");

        // Read the obj file.
        // convertToRenderable gives each vertex a single index shared by position, texcoord and
        // normal, which is what one element buffer needs. The 3 below asks for triangles.
        Obj obj;
        try (InputStream inputStream = context.getAssets().open("models/torus.obj")) {
            obj = ObjUtils.convertToRenderable(ObjReader.read(inputStream));
        }

        // Triangle indices plus flat float arrays holding 3 floats per position and normal and 2
        // per texture coordinate, all using the same vertex numbering.
        IntBuffer wideIndices  = ObjData.getFaceVertexIndices(obj, 3);
        FloatBuffer vertices  = ObjData.getVertices(obj);
        FloatBuffer texCoords = ObjData.getTexCoords(obj, 2);
        FloatBuffer normals   = ObjData.getNormals(obj);

        // Narrow the indices to shorts for GL_UNSIGNED_SHORT drawing.
        ShortBuffer indices = ByteBuffer.allocateDirect(2 * wideIndices.limit())
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        // GL reads from a direct buffer in native byte order. The cast keeps the low 16 bits,
        // which GL_UNSIGNED_SHORT reads as 0 to 65535, so the model can have at most 65536
        // vertices.
        while (wideIndices.hasRemaining()) {
            indices.put((short) wideIndices.get());
        }
        // put moved the position to the end; rewinding lets glBufferData read from the first
        // index.
        indices.rewind();


        // One buffer holds all vertex attributes and the other holds the element indices.
        int buffers[] = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];

        // Set up scale matrix.

        Matrix.setIdentityM(scaleMatrix, 0);

        // Load vertex buffer
        verticesBaseAddress = 0;
        // Offsets are in bytes, 4 per float. Example: 100 vertices give 300 position floats (1200
        // bytes), so texture coordinates start at 1200, their 200 floats end at 2000 where normals
        // start, and 300 normal floats make totalBytes 3200.
        texCoordsBaseAddress = verticesBaseAddress + 4 * vertices.limit();
        normalsBaseAddress = texCoordsBaseAddress + 4 * texCoords.limit();
        final int totalBytes = normalsBaseAddress + 4 * normals.limit();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Allocates the full size with no data; the three glBufferSubData calls then fill each
        // block at its offset.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, verticesBaseAddress, 4 * vertices.limit(), vertices);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordsBaseAddress, 4 * texCoords.limit(), texCoords);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, normalsBaseAddress, 4 * normals.limit(), normals);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Load index buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        indexCount = indices.limit();
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexCount, indices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        ShaderUtil.checkGLError(TAG, "OBJ buffer load");

        // Stays identity until updateModelMatrix runs, so a draw before that shows the torus at
        // the origin with no scale.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Must follow createOnGlThread, which resets scaleMatrix and creates the program this method
     * makes current.
     */
    public void setSize(float size, float pipeRadius) {
        this.scaleMatrix[0 ] = size;
        this.scaleMatrix[5 ] = size;
        this.scaleMatrix[10] = size;

        // Example: size 2 and pipeRadius 0.5 give 0.75. A size of 0 divides by zero. The uniform
        // goes to this torus's program, which is made current first.
        this.torusPipePercent = 1.0f - pipeRadius / size;

        GLES20.glUseProgram(program);
        GLES20.glUniform1f(torusPipeRadiusUniform, this.torusPipePercent);
    }

    public void setColors(float[] startColor, float[] endColor) {
        // Copies, so later changes to the caller's arrays don't alter the stored colors. Each
        // array needs at least 4 floats, because glUniform4fv reads four. The uniforms go to this
        // torus's program, which is made current first.
        this.startColor = startColor.clone();
        this.endColor = endColor.clone();
        GLES20.glUseProgram(program);
        GLES20.glUniform4fv(startColorUniform, 1, this.startColor, 0);
        GLES20.glUniform4fv(endColorUniform, 1, this.endColor, 0);
    }

    /**
     * Stores model = given × scale, so vertices are scaled before the caller's pose is applied;
     * the argument array is not kept.
     */
    public void updateModelMatrix(float[] modelMatrix) {
        Matrix.multiplyMM(this.modelMatrix, 0, modelMatrix, 0, this.scaleMatrix, 0);
    }

    /**
     * With an animator, advances it to currentTime and stores (given × scale) × animation, so a
     * vertex is animated first, then scaled, then posed. The temporary array keeps multiplyMM from
     * writing into one of its inputs. Without an animator, currentTime is ignored.
     */
    public void updateModelMatrix(float[] modelMatrix, long currentTime) {
        if (animator != null) {
            float[] matrix = new float[16];
            animator.update(currentTime);
            Matrix.multiplyMM(matrix, 0, modelMatrix, 0, this.scaleMatrix, 0);
            Matrix.multiplyMM(this.modelMatrix, 0, matrix, 0, animator.getAnimationMatrix(), 0);
        }
        else {
            updateModelMatrix(modelMatrix);
        }
    }

    /**
     * Values are only stored; draw sends them on its next call.
     */
    public void setMaterialProperties(
            float ambient, float diffuse, float specular, float specularPower) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    /**
     * Draws the model.
     *
     * @param cameraView - The camera view matrix.
     * @param cameraPerspective - The camera projection matrix.
     * @param lightIntensity - The light intensity passed to the shader.
     */
    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        ShaderUtil.checkGLError(TAG, "Before draw");

        // Build the ModelView and ModelViewProjection matrices
        // for calculating object position and light.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
        // Both products use the model matrix last stored by updateModelMatrix.
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

        //===================================================================================================

        // Shade the target.

        GLES20.glUseProgram(program);
        ShaderUtil.checkGLError(TAG, "Program usage");

        // Set the lighting environment properties.
        Matrix.multiplyMV(viewLightDirection, 0, modelViewMatrix, 0, LIGHT_DIRECTION, 0);

        // The model-view can include scale: size 2 doubles the vector's length to 2. Normalizing
        // brings it back to unit length, and the uniform's w slot then carries lightIntensity.
        normalizeVec3(viewLightDirection);
        GLES20.glUniform4f(lightingParametersUniform, viewLightDirection[0], viewLightDirection[1],
            viewLightDirection[2], lightIntensity);
        ShaderUtil.checkGLError(TAG, "Light params");

        // Set the object material properties.
        GLES20.glUniform4f(materialParametersUniform, ambient, diffuse, specular, specularPower);

        //===================================================================================================

        // Set the vertex positions.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

        // Stride 0 means each attribute is tightly packed in its own block, and the last argument
        // is a byte offset into the bound buffer.
        GLES20.glVertexAttribPointer(
            positionAttribute, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, verticesBaseAddress);
        GLES20.glVertexAttribPointer(
            normalAttribute, 3, GLES20.GL_FLOAT, false, 0, normalsBaseAddress);
        GLES20.glVertexAttribPointer(
            texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoordsBaseAddress);

        // Each attribute pointer keeps the buffer that was bound when it was set, so unbinding
        // here does not affect the draw.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(normalAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        ShaderUtil.checkGLError(TAG, "Model binding");

        // blendMode starts as Grid. With a mode set, depth writes are turned off so the torus does
        // not block fragments drawn behind it later, and blending is on. Shadow drops the source
        // color and darkens the destination by the source alpha. Grid is standard alpha blending.
        // Any other mode keeps the blend function that was already set.
        if (this.blendMode != null) {
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            switch (this.blendMode) {
                case Shadow:
                    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    break;
                case Grid:
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    break;
                default:
                    break;
            }
        }

        // With the element buffer bound, offset 0 in glDrawElements means the start of the
        // uploaded indices, which are read as unsigned shorts to match the narrowed upload.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

        // Render model.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Restore blend and depth state
        if (this.blendMode != null) {
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthMask(true);
        }

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(normalAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);

        // Clears the 2D texture binding after drawing; this class binds no texture itself.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        ShaderUtil.checkGLError(TAG, "After draw");
    }

    /**
     * Scales x, y and z in place to unit length and leaves w as it is; a zero-length vector gives
     * infinite or NaN components.
     */
    private static void normalizeVec3(float[] v) {
        float reciprocalLength = 1.0f / (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] *= reciprocalLength;
        v[1] *= reciprocalLength;
        v[2] *= reciprocalLength;
    }

}
