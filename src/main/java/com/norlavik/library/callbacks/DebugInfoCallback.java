/*
 * Receives a DebugInfo object through its single method, setDebugInfo.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.model.DebugInfo;

public interface DebugInfoCallback {
    void setDebugInfo(DebugInfo debugInfo);
}
