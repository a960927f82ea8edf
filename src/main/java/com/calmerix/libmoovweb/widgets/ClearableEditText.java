/*
 * A composite widget that inflates a layout holding a text field and an image button, and empties
 * the field when the button is pressed. Text, hint and tag calls forward to the inner field, so
 * the tag seen here belongs to the field, not the layout. Disabling sets the field's input type to
 * none, and enabling restores a remembered type, which the constructors take from XML attributes
 * or from the inflated field.
 */
package com.calmerix.libmoovweb.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.calmerix.libmoovweb.R;

public final class ClearableEditText extends RelativeLayout {

	private EditText editText;
	private ImageButton button;

	private static final String TAG = "MWL-ClrTet";

	// Input type restored when the view is re-enabled
	private int inputType = InputType.TYPE_CLASS_TEXT;

	/**
	 * Inflation must come before setAttributes, because it writes hint, input type and color into
	 * the inflated field.
	 */
	public ClearableEditText( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		inflateView();
		setAttributes( attrs );
	}

	public ClearableEditText( Context context, AttributeSet attrs ) {
		super( context, attrs );
		inflateView();
		setAttributes( attrs );
	}


	public ClearableEditText( Context context ) {
		super( context );
		inflateView();
		// With no attributes, the remembered type is whatever the inflated layout gave the field.
		inputType = editText.getInputType();
	}


	public Editable getText() {
		return editText.getText();
	}



	public void setText(String text) {
		editText.setText(text);
	}


	/**
	 * Overriding the tag methods moves the tag onto the field, which the clear button resets.
	 */
	public void setTag(Object tag) {
		editText.setTag(tag);
	}


	public Object getTag() {
		return editText.getTag();
	}


	public void setHint(int rid) {
		editText.setHint(rid);
	}


	public void setHint(String hint) {
		editText.setHint(hint);
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(!enabled){
            editText.setInputType(InputType.TYPE_NULL);
        }else{
            editText.setInputType(inputType);
        }
        editText.setEnabled(enabled);
        button.setEnabled(enabled);
    }

	// PRIVATE

	private void configButton() {
		button.setOnClickListener( new ButtonClickListener( editText ) );
	}


	private void inflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.clearable_edit_text, this, true );
		this.editText = (EditText) findViewById( R.id.clearEditText);
		this.button = (ImageButton) findViewById(R.id.clearButton);

		configButton();
	}


	private void setAttributes( AttributeSet attrs ) {
		TypedArray ta = getContext().obtainStyledAttributes( attrs, R.styleable.ClearableEditText );
		final String hint = ta.getString( R.styleable.ClearableEditText_android_hint );
		// A value of -1 marks a missing attribute; in that case the field's inflated type is read
		// back and stored instead.
		inputType = ta.getInt( R.styleable.ClearableEditText_android_inputType, -1 );
		final int color = ta.getColor( R.styleable.ClearableEditText_android_textColor, -1 );
		// hasValue is checked because -1 is itself a valid color (opaque white), so the default
		// cannot signal absence.
		final boolean hasColor = ta.hasValue( R.styleable.ClearableEditText_android_textColor );
		ta.recycle();

		if ( hint != null ) {
			setHint( hint );
		}
		if ( inputType != -1 ) {
			editText.setInputType( inputType );
		} else {
			inputType = editText.getInputType();
		}
		if( hasColor ){
			editText.setTextColor( color );
		}

	}

	private static final class ButtonClickListener implements OnClickListener {
		private final EditText buttonEditText;

		ButtonClickListener(EditText buttonEditText) {
			this.buttonEditText = buttonEditText;
		}

		public void onClick(View v) {
			Log.i(TAG, "Removing button.");
			// Clearing text and tag together means getTag returns null after the button is
			// pressed.
			buttonEditText.setText("");
			buttonEditText.setTag(null);
		}
	}

}
