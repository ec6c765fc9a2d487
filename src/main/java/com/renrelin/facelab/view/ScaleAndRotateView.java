/*
 * Lets the user line up a face photo with a fixed face template by dragging two eye markers. Each
 * frame, the face, the template and half-transparent eye bitmaps are drawn into an offscreen
 * bitmap and copied to the screen, with a magnifier over the eye being dragged. When a drag ends,
 * the eye distance and tilt become a rotation and scale about the other eye. That step is appended
 * to a list that drawFace replays as one matrix, and the markers snap back. Template points live
 * in a 640x960 space that two ResolutionHelper instances map to view and face-bitmap coordinates,
 * and an image must be set before the first layout.
 */
package com.renrelin.facelab.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrelin.facelab.R;
import com.renrelin.facelab.ResolutionHelper;
import com.renrelin.facelab.drawable.ScalingBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class ScaleAndRotateView extends View {

    /**
     * Longest side, in pixels, above which decoded bitmaps are subsampled.
     */
    private static final float MAX_SIZE = 1280f;

    /**
     * Template coordinate space; the eye points below and all stored pivots use these units.
     */
    private static int INTERNAL_WIDTH = 640;
    private static int INTERNAL_HEIGHT = 960;
    /**
     * Template eye centres share one y, so their distance is a purely horizontal span.
     */
    private static final PointF LEFT_EYE = new PointF(228, 424);
    private static final PointF RIGHT_EYE = new PointF(409, 424);

    private Bitmap offscreenBitmap;
    private Canvas offscreenCanvas;

    private ScalingBitmapDrawable overlayDrawable;
    private Paint blackBorderPaint;
    private Paint transparentPaint;

    private Bitmap face;
    private ScalingBitmapDrawable faceDrawable;

    private ResolutionHelper eyeResolutionHelper;
    private PointF scaledLeftEye;
    private PointF scaledRightEye;
    private PointF faceLeftPivot;
    private PointF faceRightPivot;
    private ResolutionHelper eyeToFaceResolutionHelper;

    /**
     * Resting screen positions of the markers, overwritten with view coordinates in onSizeChanged
     * and used to snap markers back after each drag.
     */
    private PointF orgLeftEye = new PointF(LEFT_EYE.x, LEFT_EYE.y);
    private PointF orgRightEye = new PointF(RIGHT_EYE.x, RIGHT_EYE.y);
    private Matrix pivotMatrix = new Matrix();
    /**
     * Reused buffer for Matrix.mapPoints so pivots are remapped without allocating.
     */
    private float[] tmpPivotPoints = new float[2];
    private Matrix matrix;
    private Bitmap eye;
    /**
     * -1 when no eye is dragged, 0 for the left marker, 1 for the right.
     */
    private int movingEye = -1;

    /**
     * Each finished drag adds one entry, and drawFace replays all of them every frame.
     */
    private List<Transformation> transformations = new ArrayList<>();

    /**
     * Set by freeMemory, after which drawing, layout and touch handling return at once.
     */
    private boolean viewDisabled = false;

    public ScaleAndRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        overlayDrawable = new ScalingBitmapDrawable(getScaledBitmap(getContext().getResources(), R.drawable.facetemplate));
        eye = getScaledBitmap(getContext().getResources(), R.drawable.eye);
        transparentPaint = new Paint();
        // Alpha 128 draws the eye markers half transparent so the face shows through.
        transparentPaint.setAlpha(128);
        blackBorderPaint = new Paint();
        blackBorderPaint.setColor(Color.BLACK);
        blackBorderPaint.setStyle(Paint.Style.STROKE);    // set stroke style
        matrix = new Matrix();
    }

    /**
     * Recycles the bitmaps and disables the view for good. Needs an image and a completed layout,
     * because face and offscreenBitmap are used without checks, and runs once only, since eye is
     * null afterwards.
     */
    public void freeMemory() {
        viewDisabled = true;
        overlayDrawable = null;
        eye.recycle();
        eye = null;
        face.recycle();
        face = null;
        faceDrawable = null;
        offscreenBitmap.recycle();
        offscreenBitmap = null;
    }

    public void setImagePath(String imagePath) {
        setImage(getScaledBitmap(imagePath));
    }


    /**
     * Reads bounds first, then picks a power-of-two inSampleSize from the longest side. Example:
     * 4000 px gives 4000/1280 = 3.125, log2 about 1.64, floor 1, sample 2, so 2000 px is decoded;
     * sides under 2560 stay at full size.
     */
    private Bitmap getScaledBitmap(Resources resources, int resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resource, options);
        int inSampleSize = 1;
        if (options.outHeight > MAX_SIZE || options.outWidth > MAX_SIZE) { //The largest size side is over 1280
            int maxSize = Math.max(options.outHeight, options.outWidth);
            double log = Math.log(maxSize / MAX_SIZE) / Math.log(2);
            inSampleSize = (int) Math.pow(2f, Math.floor(log));
        }
        // Fresh options so inJustDecodeBounds is off and the second decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeResource(resources, resource, options);
    }

    /**
     * Same subsampling as the resource version, applied to an image file.
     */
    private Bitmap getScaledBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int inSampleSize = 1;
        if (options.outHeight > MAX_SIZE || options.outWidth > MAX_SIZE) { //The largest size side is over 1280
            int maxSize = Math.max(options.outHeight, options.outWidth);
            double log = Math.log(maxSize / MAX_SIZE) / Math.log(2);
            inSampleSize = (int) Math.pow(2f, Math.floor(log));
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Needs face already set, because the face-space helper is built from its size. Rebuilds both
     * mappings, resets the face pivots to the template eyes and places the markers in view
     * coordinates by scaling and adding half the size difference.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(viewDisabled){
            return;
        }
        eyeToFaceResolutionHelper = new ResolutionHelper(INTERNAL_WIDTH, INTERNAL_HEIGHT, face.getWidth(), face.getHeight());
        eyeResolutionHelper = new ResolutionHelper(INTERNAL_WIDTH, INTERNAL_HEIGHT, w, h);
        faceLeftPivot = new PointF(LEFT_EYE.x, LEFT_EYE.y);
        faceRightPivot = new PointF(RIGHT_EYE.x, RIGHT_EYE.y);
        scaledLeftEye = new PointF(LEFT_EYE.x * eyeResolutionHelper.getScale() + eyeResolutionHelper.getWidthDiff() / 2f,
                LEFT_EYE.y * eyeResolutionHelper.getScale() + eyeResolutionHelper.getHeightDiff() / 2f);
        scaledRightEye = new PointF(RIGHT_EYE.x * eyeResolutionHelper.getScale() + eyeResolutionHelper.getWidthDiff() / 2f,
                RIGHT_EYE.y * eyeResolutionHelper.getScale() + eyeResolutionHelper.getHeightDiff() / 2f);
        orgLeftEye.x = scaledLeftEye.x;
        orgLeftEye.y = scaledLeftEye.y;
        orgRightEye.x = scaledRightEye.x;
        orgRightEye.y = scaledRightEye.y;
        // The offscreen buffer is created on the first size change and again when the size differs.
        if (offscreenBitmap == null || offscreenBitmap.getWidth() != w || offscreenBitmap.getHeight() != h) {
            offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(offscreenBitmap);
        }

    }

    /**
     * Composites into offscreenBitmap first so the magnifier samples the finished frame, not just
     * the face.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(viewDisabled){
            return;
        }
        offscreenCanvas.drawColor(Color.BLACK);
        if (faceDrawable != null) {
            drawFace(offscreenCanvas, getWidth(), getHeight());
            overlayDrawable.setBounds(0, 0, getWidth(), getHeight());
            overlayDrawable.draw(offscreenCanvas);


            // Scaling the canvas enlarges the eye bitmaps to view scale; positions are divided by
            // that scale so the marker centres still land on scaledLeftEye and scaledRightEye.
            offscreenCanvas.save();
            offscreenCanvas.scale(eyeResolutionHelper.getScale(), eyeResolutionHelper.getScale());

            offscreenCanvas.drawBitmap(eye, scaledLeftEye.x / eyeResolutionHelper.getScale() - eye.getWidth() / 2, scaledLeftEye.y / eyeResolutionHelper.getScale() - eye.getHeight() / 2, transparentPaint);
            offscreenCanvas.drawBitmap(eye, scaledRightEye.x / eyeResolutionHelper.getScale() - eye.getWidth() / 2, scaledRightEye.y / eyeResolutionHelper.getScale() - eye.getHeight() / 2, transparentPaint);

            offscreenCanvas.restore();

            canvas.drawBitmap(offscreenBitmap, 0, 0, null);

            // A 120x60 area around the dragged eye is drawn into a 240x120 box 50 to 170 px above
            // it, a 2x zoom framed in black.
            if (movingEye != -1) {
                if (movingEye == 0) {
                    Rect src = new Rect((int) scaledLeftEye.x - 60, (int) scaledLeftEye.y - 30, (int) scaledLeftEye.x + 60, (int) scaledLeftEye.y + 30);
                    Rect dst = new Rect((int) scaledLeftEye.x - 120, (int) scaledLeftEye.y - 170, (int) scaledLeftEye.x + 120, (int) scaledLeftEye.y - 50);
                    canvas.drawBitmap(offscreenBitmap, src, dst, null);
                    canvas.drawRect(dst, blackBorderPaint);

                } else if (movingEye == 1) {
                    Rect src = new Rect((int) scaledRightEye.x - 60, (int) scaledRightEye.y - 30, (int) scaledRightEye.x + 60, (int) scaledRightEye.y + 30);
                    Rect dst = new Rect((int) scaledRightEye.x - 120, (int) scaledRightEye.y - 170, (int) scaledRightEye.x + 120, (int) scaledRightEye.y - 50);
                    canvas.drawBitmap(offscreenBitmap, src, dst, null);
                    canvas.drawRect(dst, blackBorderPaint);
                }
            }
        }


    }

    /**
     * Rebuilds the matrix every frame. Each pivot is converted from template space to face-bitmap
     * space, then a rotation and a scale about it are pre-concatenated, so the newest
     * transformation acts on points first.
     */
    public void drawFace(Canvas canvas, int width, int height) {
        faceDrawable.setBounds(0, 0, width, height);
        matrix.reset();
        for (Transformation transformation : transformations) {
            matrix.preRotate(transformation.rotation, transformation.pivot.x * eyeToFaceResolutionHelper.getScale() + eyeToFaceResolutionHelper.getWidthDiff() / 2f,
                    transformation.pivot.y * eyeToFaceResolutionHelper.getScale() + eyeToFaceResolutionHelper.getHeightDiff() / 2f);
            matrix.preScale(transformation.scale, transformation.scale, transformation.pivot.x * eyeToFaceResolutionHelper.getScale() + eyeToFaceResolutionHelper.getWidthDiff() / 2f,
                    transformation.pivot.y * eyeToFaceResolutionHelper.getScale() + eyeToFaceResolutionHelper.getHeightDiff() / 2f);
        }
        faceDrawable.setMatrix(matrix);
        faceDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(viewDisabled){
            return false;
        }
        // Returning false for a down outside both hit boxes means Android sends no further events
        // of this gesture to the view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && movingEye == -1) {
            // The left eye is tested first, so it wins where the hit boxes overlap.
            if (isInsideEye(event.getX(), event.getY(), scaledLeftEye.x, scaledLeftEye.y)) {
                movingEye = 0;
            } else if (isInsideEye(event.getX(), event.getY(), scaledRightEye.x, scaledRightEye.y)) {
                movingEye = 1;
            } else {
                movingEye = -1;
                return false;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && movingEye != -1) {
            // Only the marker follows the finger; the face changes when it lifts.
            if (movingEye == 0) {
                scaledLeftEye.x = event.getX();
                scaledLeftEye.y = event.getY();
            } else {
                scaledRightEye.x = event.getX();
                scaledRightEye.y = event.getY();
            }
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && movingEye != -1) {


            calculateNewTransformation(movingEye);
            movingEye = -1;
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL && movingEye != -1) {
            // A cancelled drag changes nothing: the marker goes back to its place.
            scaledLeftEye.set(orgLeftEye);
            scaledRightEye.set(orgRightEye);
            movingEye = -1;
            invalidate();
            return true;
        }
        return false;

    }

    /**
     * Scale is resting distance over current distance: markers dragged from 100 to 125 px apart
     * give s = 0.8, shrinking the face to fit. Angle is atan(yDiff/xDiff) in degrees, negated when
     * the right marker is lower: 20 px across and 20 px down gives -45, and a vertical pair gives
     * 90.
     */
    private void calculateNewTransformation(int movingEye) {
        float xDiff = Math.abs(scaledRightEye.x - scaledLeftEye.x);
        float yDiff = Math.abs(scaledRightEye.y - scaledLeftEye.y);
        float diff = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        float originalDiff = orgRightEye.x - orgLeftEye.x;
        float s = originalDiff / diff;
        float angle = (float) Math.toDegrees(Math.atan(yDiff / xDiff));
        if (scaledRightEye.y > scaledLeftEye.y) {
            angle = -angle;
        }
        // The eye that was not dragged is the pivot, so dragging the right eye pivots on the left
        // one.
        if (movingEye == 1) {
            // A copy, so later updates to faceLeftPivot leave the stored transformation unchanged.
            PointF point = new PointF(faceLeftPivot.x, faceLeftPivot.y);
            Transformation t = new Transformation(angle, s, point);
            transformations.add(t);

            // The moved eye's pivot goes through the inverse rotation and scale, putting it in the
            // coordinates where the next pre-concatenated step applies; the pivot used here is a
            // fixed point and needs no update.
            pivotMatrix.reset();
            pivotMatrix.postRotate(-angle, point.x, point.y);
            pivotMatrix.postScale(1f / s, 1f / s, point.x, point.y);
            tmpPivotPoints[0] = faceRightPivot.x;
            tmpPivotPoints[1] = faceRightPivot.y;
            pivotMatrix.mapPoints(tmpPivotPoints);
            faceRightPivot.x = tmpPivotPoints[0];
            faceRightPivot.y = tmpPivotPoints[1];

        } else {
            PointF point = new PointF(faceRightPivot.x, faceRightPivot.y);
            Transformation t = new Transformation(angle, s, point);
            transformations.add(t);

            pivotMatrix.reset();
            pivotMatrix.postRotate(-angle, point.x, point.y);
            pivotMatrix.postScale(1f / s, 1f / s, point.x, point.y);
            tmpPivotPoints[0] = faceLeftPivot.x;
            tmpPivotPoints[1] = faceLeftPivot.y;
            pivotMatrix.mapPoints(tmpPivotPoints);
            faceLeftPivot.x = tmpPivotPoints[0];
            faceLeftPivot.y = tmpPivotPoints[1];
        }

        // Markers return to the template eyes because the face now carries the correction.
        scaledRightEye.x = orgRightEye.x;
        scaledRightEye.y = orgRightEye.y;
        scaledLeftEye.x = orgLeftEye.x;
        scaledLeftEye.y = orgLeftEye.y;
    }


    /**
     * Hit box is the scaled eye size times 3, centred on the marker: a 40 px eye at scale 1.5 is
     * 60 px on screen, so touches within 90 px either side count.
     */
    private boolean isInsideEye(float x, float y, float ex, float ey) {
        float padding = 3f;
        return x >= ex - eye.getWidth() * eyeResolutionHelper.getScale() / 2f * padding &&
                x <= ex + eye.getWidth() * eyeResolutionHelper.getScale() / 2f * padding &&
                y >= ey - eye.getHeight() * eyeResolutionHelper.getScale() / 2f * padding &&
                y <= ey + eye.getHeight() * eyeResolutionHelper.getScale() / 2f * padding;
    }

    /**
     * Keeps existing transformations and pivots, so earlier corrections carry over to the new
     * image.
     */
    public void setImage(Bitmap image) {
        this.face = image;
        faceDrawable = new ScalingBitmapDrawable(face);
    }

    /**
     * One finished drag: rotation in degrees and uniform scale about a pivot in template
     * coordinates.
     */
    class Transformation {
        private float rotation;
        private float scale;
        private PointF pivot;

        Transformation(float rotation, float scale, PointF pivot) {
            this.rotation = rotation;
            this.scale = scale;
            this.pivot = pivot;
        }
    }
}
