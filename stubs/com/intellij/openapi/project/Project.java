// Stand-in for the JetBrains IDE's Project, which the IDE hands to the tools: a project rooted at
// a folder on disk. It holds no user data, as a project the IDE has set nothing on.
package com.intellij.openapi.project;

import com.intellij.openapi.util.Key;

public class Project {
    private final String basePath;

    public Project(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public <T> T getUserData(Key<T> key) {
        return null;
    }
}
