/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Base of the table models: saves itself through its adapter.
 */
@SuppressWarnings("unchecked")
public class BaseModel {

    private transient ModelAdapter modelAdapter;

    /**
     * Updates the row with this primary key, or inserts it when there is none.
     */
    public void save() {
        getModelAdapter().getModelSaver().save(this);
    }

    public boolean exists() {
        ModelAdapter adapter = getModelAdapter();
        return adapter.exists(this, adapter.getDatabaseDefinition().getWritableDatabase());
    }

    public ModelAdapter getModelAdapter() {
        if (modelAdapter == null) {
            modelAdapter = FlowManager.getModelAdapter(getClass());
        }
        return modelAdapter;
    }
}
