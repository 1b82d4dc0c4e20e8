package es.ua.dlsi.im.comparison;

import es.ua.dlsi.im.formats.FormatConstants;

/**
 * Class for creating FileComparer objects given a file format
 */
public class FileComparerFactory {
    
    /** Creates a new instance of FileComparerFactory */
    public FileComparerFactory() {
    }
    
    public IFileComparer createFileComparer(int format) throws FileComparerException {
        switch (format) {
            case FormatConstants.MIDI:
                return new MidiFileComparer();
            default:
                throw new FileComparerException("No comparer for file " +
                        "format " + format);
        }
    }
}
