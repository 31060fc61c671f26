/*
 * Radio button that carries one shape choice and a button drawable, both read from XML attributes
 * when it is built. The constructors that take attributes call initialize, which stores the
 * drawable resource id, maps the integer shape attribute onto an IMGShape constant and applies the
 * drawable. The getters then hand those values to whoever reads the checked radio.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import me.alnerix.imaging.R;
import me.alnerix.imaging.core.shape.IMGShape;

public class IMGShapeRadio extends AppCompatRadioButton {

    /**
     * Default kept when the attribute is absent or its value matches no constant.
     */
    private IMGShape shape = IMGShape.RECT;

    private int buttonDrawable;

    public IMGShapeRadio(Context context) {
        this(context, null);
    }

    public IMGShapeRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public IMGShapeRadio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IMGShapeRadio);

        buttonDrawable = typedArray.getResourceId(R.styleable.IMGShapeRadio_image_button_drawable, 0);

        // Matches by ordinal: a value of 2 picks the constant whose ordinal is 2, while a value
        // with no matching ordinal leaves RECT in place.
        int val = typedArray.getInt(R.styleable.IMGShapeRadio_image_shape_shape, shape.ordinal());
        for (IMGShape _shape : IMGShape.values()) {
            if (val == _shape.ordinal()) {
                shape = _shape;
                break;
            }
        }

        typedArray.recycle();

        setButtonDrawable(buttonDrawable);
    }

    public int getButtonDrawableResId() {
        return buttonDrawable;
    }

    public IMGShape getShape() {
        return shape;
    }
}
