package com.google.android.material.textfield;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.R;

/**
 * Makes the end icon a checkable toggle that masks or reveals the edit text's characters.
 */
class h extends e_2 {
    private final TextInputLayout.OnEndIconChangedListener f;
    private final TextInputLayout.OnEditTextAttachedListener e;
    private final TextWatcher d;

    h(TextInputLayout textInputLayout) {
        super(textInputLayout);
        this.d = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before every edit, the checked state is set to the opposite of g(), so it
                // follows the current masking.
                h.this.c.setChecked(!h.this.g());
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        this.e = new TextInputLayout.OnEditTextAttachedListener() {
            public void onEditTextAttached(TextInputLayout textInputLayout) {
                EditText editText = textInputLayout.getEditText();
                textInputLayout.setEndIconVisible(true);
                textInputLayout.setEndIconCheckable(true);
                h.this.c.setChecked(!h.this.g());
                // Removed first so that repeated attaches never register the watcher twice.
                editText.removeTextChangedListener(h.this.d);
                editText.addTextChangedListener(h.this.d);
            }
        };
        this.f = new TextInputLayout.OnEndIconChangedListener() {
            public void onEndIconChanged(TextInputLayout layout, int previousIcon) {
                EditText editText = layout.getEditText();
                // Only when mode 1 is being replaced: the text is masked again and the watcher
                // detached.
                if (editText != null && previousIcon == 1) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText.removeTextChangedListener(h.this.d);
                }

            }
        };
    }

    @Override
    void a() {
        this.a_4.setEndIconDrawable(androidx.appcompat.a.a.a.d(this.b, R.drawable.design_password_eye));
        this.a_4.setEndIconContentDescription(this.a_4.getResources().getText(R.string.password_toggle_content_description));
        this.a_4.setEndIconOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = h.this.a_4.getEditText();
                if (editText != null) {
                    // Changing the transformation method can move the cursor, so the selection end
                    // is put back afterwards; -1 means no selection and is skipped.
                    int length = editText.getSelectionEnd();
                    if (h.this.g()) {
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
        this.a_4.addOnEditTextAttachedListener(this.e);
        this.a_4.addOnEndIconChangedListener(this.f);
        EditText editText = this.a_4.getEditText();
        // Masked at setup only for input types that h(EditText) accepts.
        if (h(editText)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

    }

    /**
     * True only when an edit text exists and its transformation is a PasswordTransformationMethod
     * or a subclass of it.
     */
    private boolean g() {
        EditText editText = this.a_4.getEditText();
        return editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    private static boolean h(EditText editText) {
        // The whole input type is compared for equality, so any value other than these four,
        // including one with extra bits set, gives false.
        return editText != null && (editText.getInputType() == 16 || editText.getInputType() == 128 || editText.getInputType() == 144 || editText.getInputType() == 224);
    }
}
