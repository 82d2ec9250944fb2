// Stand-in for BlurBehind's OnBlurCompleteListener: the library is not served, so a small
// replacement stands in (see BlurBehind).
package com.faradaj.blurbehind;

public interface OnBlurCompleteListener {
    void onBlurComplete();
}
