/*
 * Lists file hashes for the three output modes, one entry per array element in array order. An
 * empty array gives an empty string in every mode.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.IFileHash;
import com.raldemex.util.Resources;

/** Information about the hash on a file.
 * 
 *
 */
class HashOutput implements DebuggerOutputData {
    /**
     * The array reference is kept as given, so filenames and hashes are read only when output is
     * produced, not at construction.
     */
    IFileHash [] hashes;
    HashOutput(IFileHash [] hashes)
    {
        this.hashes = hashes;
    }
    @Override
    public String text_output(Resources resources) {
        StringBuilder sb = new StringBuilder();
        for (IFileHash hash : hashes)
        {
            sb.append(resources.getStringWithDefault("Main.data.hash", "file:{0} hash:{1}\n", new Object[]{hash.getFilename(), hash.getHash()}));
        }
        return sb.toString();
    }
    @Override
    public String verbose_text_output(Resources resources) {
        StringBuilder sb = new StringBuilder();
        for (IFileHash hash : hashes)
        {
            sb.append(resources.getStringWithDefault("Main.data.hash.verbose", "file:{0} hash:{1}\n", new Object[]{hash.getFilename(), hash.getHash()}));
        }
        return sb.toString();
    }
    
    /**
     * Writes two lines per hash, file then hash, each after the prefix.
     */
    @Override
    public String raw_output(String start) {
        StringBuilder sb = new StringBuilder();
        for (IFileHash hash : hashes)
        {
            sb.append(start);
            sb.append("Hashes;file;");
            sb.append(hash.getFilename());
            sb.append("\n");
            sb.append(start);
            sb.append("Hashes;hash;");
            sb.append(hash.getHash());
            sb.append("\n");
        }
        return sb.toString();
    }
    
    
}
