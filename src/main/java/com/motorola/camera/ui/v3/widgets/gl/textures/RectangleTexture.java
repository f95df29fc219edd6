package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * RectangleTexture class.
 *
 * This Texture draws a rectangle lines with specified line weight.
 */
public class RectangleTexture extends Texture {

    // Short length of bytes by default.
    private static final int SHORT_SIZE_BYTES = 2;
    //Number of position coordinates drawn in vertices data.
    private static final int DATA_POSITION_SIZE = 3;
    // Number of bytes of vertices data stride
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;

    /**
     * 4 corners times x, y, z. The z entries stay 0, and the 12-byte stride is 3 floats of 4 bytes
     * each.
     */
    private static final int VERTICES_LENGTH = 12;
    // Vertices of the rectangle.
    private float mVertices[] = new float[VERTICES_LENGTH];

    // The order of vertex rendering.
    private static final short DRAW_ORDER[] = { 0, 1, 2, 3 };

    // Buffer to hold the draw order of vertices.
    private ShortBuffer mDrawOrder;

    //The color of the rectangle line.
    private float mColor[] = new float[4];

    // The weight of the rectangle line.
    private float mLineWidth = 1.0f;

    private RectWrapper mRect;

    public RectangleTexture(iRenderer renderer, GlToolBox.Color color) {
        super(renderer);

        // A direct, native-order buffer lets GL read the indices. The position is reset to 0 after
        // put so the draw call reads from the first index.
        mDrawOrder = ByteBuffer.allocateDirect(DRAW_ORDER.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        mDrawOrder.put(DRAW_ORDER).position(0);

        setColor(color);
        // Hidden until a caller makes it visible.
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public RectangleTexture(iRenderer renderer, int color) {
        super(renderer);

        mDrawOrder = ByteBuffer.allocateDirect(DRAW_ORDER.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        mDrawOrder.put(DRAW_ORDER).position(0);

        setColor(color);
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Set the color of the rectangle line.
     *
     * @param color
     */
    public synchronized void setColor(GlToolBox.Color color) {
        mColor[0] = color.mValue[0];
        mColor[1] = color.mValue[1];
        mColor[2] = color.mValue[2];
        mColor[3] = color.mValue[3];
    }

    /**
     * Set the color of the rectangle line.
     * @param color
     */
    public synchronized void setColor(int color) {
        // Channels are converted from 0-255 to 0-1 floats; for example, an alpha of 128 becomes
        // 128/255, about 0.50.
        mColor[0] = (float)Color.red(color) / 255;
        mColor[1] = (float)Color.green(color) / 255;
        mColor[2] = (float)Color.blue(color) / 255;
        mColor[3] = (float)Color.alpha(color) / 255;
    }

    /**
     * Set the weight of the rectangle line.
     *
     * @param lineWidth
     */
    public synchronized void setLineWidth(float lineWidth) {
        this.mLineWidth = lineWidth;
    }

    /**
     * Set rect coordinates.
     *
     * @param rect the rect to draw
     */
    public synchronized void setRect(RectWrapper rect) {
        mRect = rect;

        // Update Vertices coordinates of drawing functions.
        mVertices[0] = mVertices[3] = mRect.mRectF.left;
        mVertices[1] = mVertices[10] = mRect.mRectF.top;
        mVertices[4] = mVertices[7] = mRect.mRectF.bottom;
        mVertices[6] = mVertices[9] = mRect.mRectF.right;
    }

    @Override
    // Returns the RectWrapper being drawn.
    public synchronized RectWrapper getRect() {
        return mRect;
    }

    @Override
    public synchronized void loadTexture() {
    }

    @Override
    protected synchronized void onDraw(float[] spriteShader, float[] gLUnused) {
        // The MVP matrix is reset on every draw before multiplyMatrix writes into it.
        Matrix.setIdentityM(mMvpMatrix, 0);

        // Blending with the source alpha lets the line color's alpha and the OPACITY uniform make
        // the line translucent.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glBlendFunc");
        }

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_1);
        shader.use();

        //The position buffer.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                DATA_POSITION_SIZE,
                GLES20.GL_FLOAT,
                false,
                VERTICES_DATA_STRIDE_BYTES,
                mVertices);

        // Push all program attributes into GL buffer.
        shader.pushAttributes();

        multiplyMatrix(mMvpMatrix, mMMatrix, spriteShader, gLUnused);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);

        // Set the weight of the  rectangle line.
        GLES20.glLineWidth(mLineWidth);

        //Draw to GL rect.
        GLES20.glDrawElements(GLES20.GL_LINE_LOOP, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT, mDrawOrder);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawElements");
        }
    }

    @Override
    public void unloadTexture() {
    }
}
