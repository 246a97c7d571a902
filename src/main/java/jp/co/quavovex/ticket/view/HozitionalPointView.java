package jp.co.quavovex.ticket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.quavovex.ticket.R;

/**
 * LinearLayout meant to show a row of dot images. The background is set again on every draw.
 */
public class HozitionalPointView extends LinearLayout {
    private int numberPoint;

    public HozitionalPointView(Context context) {

        super(context);
    }

    public HozitionalPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HozitionalPointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Calls setBackgroundColor from inside onDraw, so the color is applied on every redraw.
        this.setBackgroundColor(getResources().getColor(R.color.menu_selected));
    }

    /**
     * Adds a 200x200 px dot image with 10 px margins on each side at the end of this layout.
     * position is not read.
     */
    public void addPointView(int position){
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(200, 200);
        params.setMargins(10, 10, 10, 10);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_default));
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    public int getNumberPoint(){

        return this.numberPoint;
    }

    public void setNumberPoint(int point){
        this.numberPoint = point;
    }

    /**
     * Adds one dot per point; a count of zero or below adds nothing. Each dot gets a 30 px wide
     * layout.
     */
    public void drawPoint(){
        if (this.numberPoint > 0){
            for( int i = 0; i <this.numberPoint; i++ ){
                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_default));

                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(30, LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(params);
                addView(imageView);
            }
        }
    }
}
