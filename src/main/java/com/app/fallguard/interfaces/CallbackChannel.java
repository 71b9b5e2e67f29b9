package com.app.fallguard.interfaces;

import com.app.fallguard.model.ModelChannel;

public interface CallbackChannel {
    /**
     * Delivers one ModelChannel with its list position and an action code.
     */
    void getData(int position,ModelChannel data,int action);
}
