package com.ixbelia.soundbox.ui.fragment;

/**
 * Accepts LifeCycleComponent listeners that follow this container's lifecycle.
 */
public interface IComponentContainer {
    /**
     * Method for add listener component
     * @param com the listener component
     */
    public void addComponent(LifeCycleComponent com);
}
