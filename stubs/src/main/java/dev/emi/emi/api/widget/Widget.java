// Stand-in for the EMI API: base of the elements a recipe display is built from.
package dev.emi.emi.api.widget;

public abstract class Widget {
}
