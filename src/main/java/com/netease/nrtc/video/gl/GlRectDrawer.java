/*
 * Converts a frame held as three plane textures to RGB on the GPU and draws it as one rectangle
 * filling the viewport. The vertex shader passes the rectangle's corners through and maps their
 * texture coordinates by the caller's matrix. The fragment shader samples the three planes at that
 * point and mixes them into one colour. The program is compiled and linked on the first drawYuv
 * and kept in a field until release; the next draw after release builds it again. Every call
 * issues GL commands, so it needs an EGL context current on the calling thread.
 */
package com.netease.nrtc.video.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws I420 textures as one full-viewport rectangle, converting to RGB in the fragment shader.
 * The program is built on the first draw.
 */
public class GlRectDrawer implements GlDrawer {
    /**
     * Positions go straight to clip space; only the xy of the transformed texture coordinate is
     * passed to the fragment stage.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 texMatrix;\n"
                    + "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "varying vec2 interp_tc;\n"
                    + "void main() {\n"
                    + "  gl_Position = in_pos;\n"
                    + "  interp_tc = (texMatrix * in_tc).xy;\n"
                    + "}\n";

    /**
     * Each plane is read from the red channel, which holds the value of a GL_LUMINANCE texture;
     * 0.5 is taken from U and V so chroma is centred on zero before it is mixed in.
     */
    private static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 interp_tc;\n"
                    + "uniform sampler2D y_tex;\n"
                    + "uniform sampler2D u_tex;\n"
                    + "uniform sampler2D v_tex;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(y_tex, interp_tc).r;\n"
                    + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
                    + "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n"
                    + "}\n";

    /**
     * Corners run bottom-left, bottom-right, top-left, top-right, so a four-vertex triangle strip
     * makes two triangles that cover the whole viewport; the texture corners follow the same
     * order, from 0 to 1 on each axis.
     */
    private static final FloatBuffer RECTANGLE = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEXTURE_RECTANGLE = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private int program;
    private int texMatrixLocation;

    /**
     * A direct buffer in native byte order lets GL read it from native code; at 4 bytes per float,
     * 8 values take 32 bytes. The position goes back to 0 after the put because
     * glVertexAttribPointer reads from the buffer's current position.
     */
    private static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader failed: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a failed compile the shader is deleted before throwing, so only its info log leaves
        // this method.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    private void prepareProgram() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, YUV_FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram failed: " + GLES20.glGetError());
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders can be deleted once linked; GL keeps them alive while they stay attached to
        // the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            // Reset to 0 so a later drawYuv tries to build the program again.
            program = 0;
            throw new RuntimeException("Could not link program: " + log);
        }
        GLES20.glUseProgram(program);
        // Samplers are tied once to units 0, 1 and 2, which drawYuv binds to yuvTextures[0], [1]
        // and [2]; uniform values persist in the program.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
        texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        if (program == 0) {
            prepareProgram();
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "in_pos");
        int texCoord = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, RECTANGLE);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_RECTANGLE);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding afterwards leaves units 0 to 2 empty for other GL work on this context.
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    @Override
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
