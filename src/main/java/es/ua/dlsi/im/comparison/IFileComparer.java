package es.ua.dlsi.im.comparison;

import java.io.File;

/**
 * Interface that must be implemented by file comparators
 */
public interface IFileComparer {
    
    public float distance(File file1, File file2)
            throws FileComparerException;
}
