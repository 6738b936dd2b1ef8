/*
 * Declares an empty class with no fields or methods.
 */
package com.ixnora.ui.dialog;

public class CustomSpinnerDialog {
}
