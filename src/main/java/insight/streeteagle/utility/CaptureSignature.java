/*
 * The activity owns the screen and its nested SignaturePad, which collects every touch into a
 * single Path until clear() resets it. Clear calls that reset, while Save checks the pad (through
 * isEmpty) and the name, renders the path onto a white bitmap the size of the pad and writes it as
 * a PNG in the cache dir. Only after that write succeeds does it fill the GlobalScope signature
 * fields and finish with the result.
 */
package insight.streeteagle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The signer signs on a pad with a finger and, unless extra "hideName" is true, types a name. Save
 * leaves the picture in GlobalScope.signatureBmp and a PNG file (GlobalScope.signatureFile), the
 * name in GlobalScope.signatureName, and returns RESULT_OK with status "done".
 */
public class CaptureSignature extends Activity {
    private SignaturePad signaturePad;
    private EditText txtName;
    private boolean hideName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_signature);
        setTitle("Signature");

        signaturePad = findViewById(R.id.signaturePad);
        txtName = findViewById(R.id.txtSignerName);
        // Read once here; save() uses the same flag both to skip the name check and to store an
        // empty name.
        hideName = getIntent().getBooleanExtra("hideName", false);
        txtName.setVisibility(hideName ? View.GONE : View.VISIBLE);

        findViewById(R.id.btnClearSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
        findViewById(R.id.btnSaveSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = hideName ? "" : txtName.getText().toString().trim();
        // The pad is checked before the name, so an unsigned pad with an empty name only reports
        // the missing signature.
        if (signaturePad.isEmpty()) {
            Toast.makeText(this, "Please sign first.", Toast.LENGTH_SHORT).show();
            return;
        }//endif
        if (!hideName && name.isEmpty()) {
            txtName.setError("Please enter the signer's name.");
            txtName.requestFocus();
            return;
        }//endif
        Bitmap bitmap = signaturePad.getBitmap();
        // The millisecond timestamp gives every save its own file, so an earlier signature file is
        // never overwritten.
        File file = new File(getCacheDir(), "signature_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception ex) {
            Toast.makeText(this, "The signature could not be saved.", Toast.LENGTH_SHORT).show();
            // Returning here leaves the GlobalScope signature fields and the activity result
            // untouched, so the caller sees no new signature.
            return;
        }//end try/catch
        GlobalScope.signatureBmp = bitmap;
        GlobalScope.signatureFile = file;
        GlobalScope.signatureName = name;

        Intent result = new Intent();
        result.putExtra("status", "done");
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * A white pad that draws the strokes of a finger (or mouse) in black.
     */
    public static class SignaturePad extends View {
        /**
         * The same paint draws on screen and in getBitmap(), so the saved PNG has the same black
         * strokes, 6 pixels wide and with round ends, as the pad.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds every stroke since the last clear(); each ACTION_DOWN adds a new subpath with
         * moveTo instead of resetting it.
         */
        private final Path path = new Path();

        public SignaturePad(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    // a tap leaves a dot
                    path.lineTo(x + 0.1f, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A MOVE event can batch several touch points; adding them before the current
                    // point makes fast strokes follow the finger instead of jumping in straight
                    // lines between events.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    break;
                // Other actions (such as lift or cancel) leave the path unchanged, so there is
                // nothing to redraw; returning true, as for ACTION_DOWN, keeps the gesture's later
                // events coming to this view.
                default:
                    return true;
            }//end switch
            invalidate();
            return true;
        }

        public boolean isEmpty() {
            // A bare moveTo counts as empty, which is why ACTION_DOWN adds the 0.1-pixel line: a
            // single tap then makes the pad non-empty.
            return path.isEmpty();
        }

        public void clear() {
            path.reset();
            invalidate();
        }

        /**
         * The signature on white, the size of the pad.
         */
        public Bitmap getBitmap() {
            // Bitmap.createBitmap rejects a zero size; a pad not laid out yet (width 0) gives a
            // 1×1 white bitmap instead.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
