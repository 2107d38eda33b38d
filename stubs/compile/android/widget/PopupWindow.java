// Compile-time view of android.widget.PopupWindow: its public SDK API. android-all, which the app compiles
// against, also holds the hidden showAtLocation(IBinder, int, int, int); under Java 8 inference every
// showAtLocation(findViewById(..), ..) is then ambiguous (findViewById is generic since API 26). javac reads this
// file from its source path instead of the class (-Xprefer:source) and writes no class for it (-implicit:none),
// so the app runs against the real PopupWindow.
package android.widget;

/**
 * Every constructor and method here throws RuntimeException("Stub!") instead of acting, whereas
 * the real PopupWindow creates, shows, moves and dismisses its window.
 */
public class PopupWindow {
    public static final int INPUT_METHOD_FROM_FOCUSABLE = 0;
    public static final int INPUT_METHOD_NEEDED = 1;
    public static final int INPUT_METHOD_NOT_NEEDED = 2;
    public PopupWindow(android.content.Context p0) { throw new RuntimeException("Stub!"); }
    public PopupWindow(android.content.Context p0, android.util.AttributeSet p1) { throw new RuntimeException("Stub!"); }
    public PopupWindow(android.content.Context p0, android.util.AttributeSet p1, int p2) { throw new RuntimeException("Stub!"); }
    public PopupWindow(android.content.Context p0, android.util.AttributeSet p1, int p2, int p3) { throw new RuntimeException("Stub!"); }
    public PopupWindow() { throw new RuntimeException("Stub!"); }
    public PopupWindow(android.view.View p0) { throw new RuntimeException("Stub!"); }
    public PopupWindow(int p0, int p1) { throw new RuntimeException("Stub!"); }
    public PopupWindow(android.view.View p0, int p1, int p2) { throw new RuntimeException("Stub!"); }
    public PopupWindow(android.view.View p0, int p1, int p2, boolean p3) { throw new RuntimeException("Stub!"); }
    public void setEnterTransition(android.transition.Transition p0) { throw new RuntimeException("Stub!"); }
    public android.transition.Transition getEnterTransition() { throw new RuntimeException("Stub!"); }
    public void setExitTransition(android.transition.Transition p0) { throw new RuntimeException("Stub!"); }
    public android.transition.Transition getExitTransition() { throw new RuntimeException("Stub!"); }
    public android.graphics.Rect getEpicenterBounds() { throw new RuntimeException("Stub!"); }
    public void setEpicenterBounds(android.graphics.Rect p0) { throw new RuntimeException("Stub!"); }
    public android.graphics.drawable.Drawable getBackground() { throw new RuntimeException("Stub!"); }
    public void setBackgroundDrawable(android.graphics.drawable.Drawable p0) { throw new RuntimeException("Stub!"); }
    public float getElevation() { throw new RuntimeException("Stub!"); }
    public void setElevation(float p0) { throw new RuntimeException("Stub!"); }
    public int getAnimationStyle() { throw new RuntimeException("Stub!"); }
    public void setIgnoreCheekPress() { throw new RuntimeException("Stub!"); }
    public void setAnimationStyle(int p0) { throw new RuntimeException("Stub!"); }
    public android.view.View getContentView() { throw new RuntimeException("Stub!"); }
    public void setContentView(android.view.View p0) { throw new RuntimeException("Stub!"); }
    public void setTouchInterceptor(android.view.View.OnTouchListener p0) { throw new RuntimeException("Stub!"); }
    public boolean isFocusable() { throw new RuntimeException("Stub!"); }
    public void setFocusable(boolean p0) { throw new RuntimeException("Stub!"); }
    public int getInputMethodMode() { throw new RuntimeException("Stub!"); }
    public void setInputMethodMode(int p0) { throw new RuntimeException("Stub!"); }
    public void setSoftInputMode(int p0) { throw new RuntimeException("Stub!"); }
    public int getSoftInputMode() { throw new RuntimeException("Stub!"); }
    public boolean isTouchable() { throw new RuntimeException("Stub!"); }
    public void setTouchable(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isOutsideTouchable() { throw new RuntimeException("Stub!"); }
    public void setOutsideTouchable(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isClippingEnabled() { throw new RuntimeException("Stub!"); }
    public void setClippingEnabled(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isClipToScreenEnabled() { throw new RuntimeException("Stub!"); }
    public void setClipToScreenEnabled(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isClippedToScreen() { throw new RuntimeException("Stub!"); }
    public void setIsClippedToScreen(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isSplitTouchEnabled() { throw new RuntimeException("Stub!"); }
    public void setSplitTouchEnabled(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isLayoutInScreenEnabled() { throw new RuntimeException("Stub!"); }
    public void setLayoutInScreenEnabled(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isLaidOutInScreen() { throw new RuntimeException("Stub!"); }
    public void setIsLaidOutInScreen(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean isAttachedInDecor() { throw new RuntimeException("Stub!"); }
    public void setAttachedInDecor(boolean p0) { throw new RuntimeException("Stub!"); }
    public void setLayoutInsetDecor(boolean p0) { throw new RuntimeException("Stub!"); }
    public void setWindowLayoutType(int p0) { throw new RuntimeException("Stub!"); }
    public int getWindowLayoutType() { throw new RuntimeException("Stub!"); }
    public boolean isTouchModal() { throw new RuntimeException("Stub!"); }
    public void setTouchModal(boolean p0) { throw new RuntimeException("Stub!"); }
    public void setWindowLayoutMode(int p0, int p1) { throw new RuntimeException("Stub!"); }
    public int getHeight() { throw new RuntimeException("Stub!"); }
    public void setHeight(int p0) { throw new RuntimeException("Stub!"); }
    public int getWidth() { throw new RuntimeException("Stub!"); }
    public void setWidth(int p0) { throw new RuntimeException("Stub!"); }
    public void setOverlapAnchor(boolean p0) { throw new RuntimeException("Stub!"); }
    public boolean getOverlapAnchor() { throw new RuntimeException("Stub!"); }
    public boolean isShowing() { throw new RuntimeException("Stub!"); }
    public void showAtLocation(android.view.View p0, int p1, int p2, int p3) { throw new RuntimeException("Stub!"); }
    public void showAsDropDown(android.view.View p0) { throw new RuntimeException("Stub!"); }
    public void showAsDropDown(android.view.View p0, int p1, int p2) { throw new RuntimeException("Stub!"); }
    public void showAsDropDown(android.view.View p0, int p1, int p2, int p3) { throw new RuntimeException("Stub!"); }
    public boolean isAboveAnchor() { throw new RuntimeException("Stub!"); }
    public int getMaxAvailableHeight(android.view.View p0) { throw new RuntimeException("Stub!"); }
    public int getMaxAvailableHeight(android.view.View p0, int p1) { throw new RuntimeException("Stub!"); }
    public int getMaxAvailableHeight(android.view.View p0, int p1, boolean p2) { throw new RuntimeException("Stub!"); }
    public void dismiss() { throw new RuntimeException("Stub!"); }
    public void setOnDismissListener(android.widget.PopupWindow.OnDismissListener p0) { throw new RuntimeException("Stub!"); }
    public void update() { throw new RuntimeException("Stub!"); }
    public void update(int p0, int p1) { throw new RuntimeException("Stub!"); }
    public void update(int p0, int p1, int p2, int p3) { throw new RuntimeException("Stub!"); }
    public void update(int p0, int p1, int p2, int p3, boolean p4) { throw new RuntimeException("Stub!"); }
    public void update(android.view.View p0, int p1, int p2) { throw new RuntimeException("Stub!"); }
    public void update(android.view.View p0, int p1, int p2, int p3, int p4) { throw new RuntimeException("Stub!"); }

    public interface OnDismissListener {
        void onDismiss();
    }
}
