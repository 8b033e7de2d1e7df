/*
 * Shows a single bundled map image that the user can pinch-zoom and pan, by attaching
 * PhotoViewAttacher to the ImageView after the drawable is set. The inner Zoom view is a separate
 * widget that draws another drawable as a centred square, whose half-size the D-pad keys change.
 */
package ixdadex.hobotnica.com.ixdadex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import ixdadex.hobotnica.com.ixdadex.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MapImageActivity extends AppCompatActivity {
    ImageView imageView;
    boolean isImageFitToScreen;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_image);
        imageView = (ImageView) findViewById(R.id.imageMapobras);
        Drawable drawable = getResources().getDrawable(R.drawable.mapaobras);
        imageView.setImageDrawable(drawable);
        PhotoViewAttacher photoAttacher;
        photoAttacher= new PhotoViewAttacher(imageView);
        // Refreshes the attacher once the drawable is in place.
        photoAttacher.update();

    }

    public class Zoom extends View {
        ImageButton img;
        ImageButton img1;
        private Drawable image;
        /**
         * Half the side of the drawn square in pixels; starts at 20 and is clamped to at least 10
         * after each key press.
         */
        private int zoomControler = 20;

        public Zoom(Context context) {
            super(context);
            image = context.getResources().getDrawable(R.drawable.splashlogo);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Bounds form a square centred in the view: on a 200x100 view with the default 20, it
            // spans 80..120 horizontally and 30..70 vertically.
            image.setBounds(getWidth() / 2 - zoomControler, getHeight() / 2
                    - zoomControler, getWidth() / 2 + zoomControler, getHeight()
                    / 2 + zoomControler);
            image.draw(canvas);
        }

        /**
         * Each press of up or down changes the half-size by 10, clamped at 10 (from 10, down gives
         * 0, which is reset to 10); every key, handled or not, is consumed and triggers a redraw.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { zoomControler += 10; //ZOOM UP BY KEY
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { zoomControler -= 10; //ZOOM DOWN BY KEY
            }
            if (zoomControler <10) {//MINIMUSE THE ZOOM FOR DEFAULT IMAGE
                zoomControler = 10; }
                invalidate(); //REFRESH
                return true; }
    }
}
