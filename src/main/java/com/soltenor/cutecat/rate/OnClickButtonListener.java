/*
 * Callback interface with one method that receives an int identifying the clicked button.
 */
package com.soltenor.cutecat.rate;

public interface OnClickButtonListener {
    void onClickButton(int which);
}
