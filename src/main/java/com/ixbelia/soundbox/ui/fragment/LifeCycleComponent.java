/*
 * Callbacks for becoming visible, becoming totally invisible and being destroyed.
 */
package com.ixbelia.soundbox.ui.fragment;

/**
 * A part that follows the life cycle of the IComponentContainer it is added to.
 */
public interface LifeCycleComponent {

    void onBecomesVisible();

    void onBecomesTotallyInvisible();

    void onDestroy();
}
