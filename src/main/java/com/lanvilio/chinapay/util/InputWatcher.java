/*
 * Watches the input field of a SecureKeyboardDialog and shows its clear button only while the text
 * is non-empty. The other two callbacks are empty, so all the work happens in onTextChanged.
 */
package com.lanvilio.chinapay.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class InputWatcher implements TextWatcher{
    final SecureKeyboardDialog dialog;
    
    InputWatcher(SecureKeyboardDialog dialog){
        this.dialog = dialog;
    }
    
    public final void afterTextChanged(Editable paramEditable){
        
    }
    
    public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3){
        
    }
    
    public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3){
        // The whole current text is checked, so deleting the last character hides the button and
        // typing one shows it again.
        if (paramCharSequence.toString().equals("")){
            this.dialog.clearButton.setVisibility(View.GONE);
        }else{
            this.dialog.clearButton.setVisibility(View.VISIBLE);
        }
    }
}
