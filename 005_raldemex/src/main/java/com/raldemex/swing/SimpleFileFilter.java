package com.raldemex.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A simple generic file filter that filters by file extension(s).
 */
public class SimpleFileFilter extends FileFilter {
    private String[] extensions;
    private String description;
    private boolean exclusive;

    /**
     *  Create a simple file choose filter for the given extension(s), using the description provided.
     *  If exclusive is set, files matching the extensions are rejected instead of accepted.
     */    
    public SimpleFileFilter(String description, boolean exclusive, String ... extensions) {
        // An empty list is rejected because getDefaultExtension reads the first element.
        if (extensions.length == 0)
        {
            throw new IllegalArgumentException("SimpleFileFilter cannot be created without specifying at least one extension");
        }
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++)
        {
            // Extensions are stored without a leading dot, so ".txt" and "txt" are treated the
            // same.
            if (extensions[i].startsWith("."))
            {
                this.extensions[i] = extensions[i].substring(1);
            }
            else
            {
                this.extensions[i] = extensions[i];
            }
        }
        this.description = description;
        this.exclusive = exclusive;
    }

    public SimpleFileFilter(String description, String...extensions) {
        this(description, false, extensions);
    }
    
    /**
     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
     */
    public boolean accept(File f) {
        // Directories always pass, even in exclusive mode, so the chooser can still browse into
        // them.
        if (f.isDirectory())
        {
            return true;
        }

        // XOR inverts the match when exclusive: a match is accepted normally and rejected in
        // exclusive mode.
        boolean result = matchesExtension(f) ^ exclusive;
        return result;

    }
    
    protected boolean matchesExtension(File f) {
        // Case-insensitive; the dot is added back so "txt" does not match "atxt".
        String filename = f.getName().toLowerCase();
        for (String extension : extensions)
        {
            if (filename.endsWith("." + extension.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return The default extension for this filter.  This is suitable for use where a file
     * needs to be saved with a default extension if none is provided by the user.
     */
    public String getDefaultExtension() {
        return extensions[0];
    }
}
