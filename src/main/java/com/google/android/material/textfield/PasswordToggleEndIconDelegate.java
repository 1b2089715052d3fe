/*
 * Provides the show/hide password end icon for a text input layout, where the checked icon means
 * the text is shown unmasked. initialize() sets the eye drawable, its content description and a
 * click listener that switches the edit text between PasswordTransformationMethod and no
 * transformation, then registers two listeners. On edit text attachment the icon is made visible
 * and checkable, its checked state is synced, and the shared text watcher is registered; the
 * watcher re-syncs the checked state before each edit. When the end icon changes away from the
 * password toggle, the text is masked again and the watcher is removed.
 */
package com.google.android.material.textfield;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.R;

class PasswordToggleEndIconDelegate extends EndIconDelegate {
    private final TextInputLayout.OnEndIconChangedListener onEndIconChangedListener;
    private final TextInputLayout.OnEditTextAttachedListener onEditTextAttachedListener;
    /**
     * One watcher instance is shared by the attach and icon-changed listeners, so removal there
     * detaches exactly what was added.
     */
    private final TextWatcher textWatcher;

    PasswordToggleEndIconDelegate(TextInputLayout textInputLayout) {
        super(textInputLayout);
        this.textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before every edit, the checked state is set to the opposite of hasPasswordTransformation(), so it
                // follows the current masking.
                PasswordToggleEndIconDelegate.this.endIconView.setChecked(!PasswordToggleEndIconDelegate.this.hasPasswordTransformation());
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        this.onEditTextAttachedListener = new TextInputLayout.OnEditTextAttachedListener() {
            public void onEditTextAttached(TextInputLayout textInputLayout) {
                EditText editText = textInputLayout.getEditText();
                textInputLayout.setEndIconVisible(true);
                textInputLayout.setEndIconCheckable(true);
                // Checked is the opposite of masked, so a masked field starts with the icon
                // unchecked.
                PasswordToggleEndIconDelegate.this.endIconView.setChecked(!PasswordToggleEndIconDelegate.this.hasPasswordTransformation());
                // Removing before adding keeps a single registration if attachment fires more than
                // once for the same edit text.
                editText.removeTextChangedListener(PasswordToggleEndIconDelegate.this.textWatcher);
                editText.addTextChangedListener(PasswordToggleEndIconDelegate.this.textWatcher);
            }
        };
        this.onEndIconChangedListener = new TextInputLayout.OnEndIconChangedListener() {
            public void onEndIconChanged(TextInputLayout layout, int previousIcon) {
                EditText editText = layout.getEditText();
                // Only when the password toggle is being replaced: the text is masked again and the watcher
                // detached.
                if (editText != null && previousIcon == TextInputLayout.END_ICON_PASSWORD_TOGGLE) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText.removeTextChangedListener(PasswordToggleEndIconDelegate.this.textWatcher);
                }

            }
        };
    }

    @Override
    void initialize() {
        this.textInputLayout.setEndIconDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.context, R.drawable.design_password_eye));
        this.textInputLayout.setEndIconContentDescription(this.textInputLayout.getResources().getText(R.string.password_toggle_content_description));
        this.textInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = PasswordToggleEndIconDelegate.this.textInputLayout.getEditText();
                if (editText != null) {
                    // The cursor position is saved before the transformation is swapped and put
                    // back afterwards; a negative value means there is no selection, so nothing is
                    // restored.
                    int length = editText.getSelectionEnd();
                    // A masked field is unmasked and any other state is masked, so each click
                    // flips the visibility.
                    if (PasswordToggleEndIconDelegate.this.hasPasswordTransformation()) {
                        editText.setTransformationMethod(null);
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                    if (length >= 0) {
                        editText.setSelection(length);
                    }

                }
            }
        });
        this.textInputLayout.addOnEditTextAttachedListener(this.onEditTextAttachedListener);
        this.textInputLayout.addOnEndIconChangedListener(this.onEndIconChangedListener);
        EditText editText = this.textInputLayout.getEditText();
        // Masked at setup only for input types that isInputTypePassword(EditText) accepts.
        if (isInputTypePassword(editText)) {
            // isInputTypePassword returns false for a null edit text, so this line only runs with
            // one present.
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

    }

    /**
     * A missing edit text counts as unmasked.
     */
    private boolean hasPasswordTransformation() {
        EditText editText = this.textInputLayout.getEditText();
        return editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    /**
     * Compares the whole input type for equality with each of four password variation constants;
     * null yields false.
     */
    private static boolean isInputTypePassword(EditText editText) {
        return editText != null && (editText.getInputType() == InputType.TYPE_NUMBER_VARIATION_PASSWORD || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }
}
