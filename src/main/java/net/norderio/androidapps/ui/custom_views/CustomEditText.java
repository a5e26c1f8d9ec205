/*
 * A form field made of an EditText inside a BufferTextInputLayout. The constructor reads the hint,
 * the border color and an optional field type from XML attributes, and the type is applied through
 * setType. setError shows a message on the layout, and a focus listener set in the constructor
 * clears that message once the field gains focus again. getText returns the trimmed input.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import net.norderio.androidapps.R;

import org.buffer.android.buffertextinputlayout.BufferTextInputLayout;

public class CustomEditText extends FrameLayout {

    /**
     * The values accepted by setType and by the fieldType XML attribute. Any other string changes
     * nothing.
     */
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_NAME = "name";
    public static final String TYPE_TITLE = "title";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_SEMILONG = "semilong";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_URI = "uri";
    public static final String TYPE_TIME = "time";

    private EditText editText;
    private BufferTextInputLayout textInputLayout;

    public CustomEditText(Context context) {
        // The shorter constructors delegate down to the three-argument one, so inflation and
        // attribute reading happen in one place.
        this(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_edit_text, this);
        editText = findViewById(R.id.edit_text);
        textInputLayout = findViewById(R.id.text_input);

        // With no attrs, as from the one-argument constructor, no values are found. The hint is
        // then null, no type is set, and the border color falls back to white.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomEditText,
                0,
                0);

        try {
            textInputLayout.setHint(a.getString(R.styleable.CustomEditText_android_hint));
            String type = a.getString(R.styleable.CustomEditText_fieldType);
            if (type != null){
                setType(type);
            }
            // White is used when hintBorderColor is absent from the XML.
            textInputLayout.setHintBordersColor(a.getColor(R.styleable.CustomEditText_hintBorderColor, Color.rgb(255, 255, 255)));
        } finally {
            // The TypedArray is recycled in finally, so it is released even if setType or setHint
            // throws.
            a.recycle();
        }

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The error is cleared only when focus arrives, not when it leaves. A message
                // shown by setError stays until the user returns to the field.
                if (hasFocus){
                    if (textInputLayout.isErrorEnabled()) {
                        textInputLayout.setError(null);
                        textInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });
    }

    public String getText() {
        // Leading and trailing spaces are dropped, so "  Ann  " comes back as "Ann", and input
        // made only of spaces comes back as "".
        return editText.getText().toString().trim();
    }

    public void setText(String text){
        editText.setText(text);
    }

    public void setHint(String text){
        textInputLayout.setHint(text);
    }

    public void setError(String errorText) {
        // Focus is cleared first. Otherwise the field could keep focus, and the constructor's
        // listener, which acts only when focus is gained, would not clear the message when the
        // user taps back in.
        editText.clearFocus();
        textInputLayout.setError(errorText);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }
    public void addOnFocusChangeListener(OnFocusChangeListener listener) {
        // This replaces, rather than adds to, the listener set in the constructor. After this
        // call, gaining focus no longer clears an error unless the new listener does so.
        editText.setOnFocusChangeListener(listener);
    }

    /**
     * An unknown string is ignored. TITLE, LONG and SEMILONG change only filters or line counts
     * and keep the current input type. Calls add up on the same EditText; nothing set by an
     * earlier type is undone.
     */
    public void setType(String type) {
        switch (type) {
            case TYPE_PASSWORD:
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case TYPE_EMAIL:
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case TYPE_URI:
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case TYPE_NUMBER:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case TYPE_NAME:
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                break;
            case TYPE_TITLE:
                // This replaces every filter already on the EditText with a single length filter,
                // so input stops at 100 characters.
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(100);

                editText.setFilters(filterArray);
                editText.setMaxLines(3);
                break;
            case TYPE_LONG:
                editText.setMinLines(6);
                editText.setMaxLines(10);
                editText.setHorizontalScrollBarEnabled(false);
                editText.setVerticalScrollBarEnabled(true);
                break;
            case TYPE_SEMILONG:
                editText.setMinLines(3);
                editText.setMaxLines(6);
                editText.setHorizontalScrollBarEnabled(false);
                editText.setVerticalScrollBarEnabled(true);
                break;
            case TYPE_TIME:
                    editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                break;
        }
    }


}
