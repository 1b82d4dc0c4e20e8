package es.ua.dlsi.im.io;

/**
 * Some constants used in MIDI format
 */
public interface  IMidiConstants {
      /**
       * Metadata in MIDI format a tempo (microseconds per quarter)
       */
      public final static int TEMPO = 0x51;
      /**
       * MIDI event : a program change
       */
       public final static int PROGRAM = 0xC0;
      /**
       * MIDI event: Note on
       */
      public final static int NOTEON = 0x90;
      /**
       * MIDI event: Note off
       */
      public final static int NOTEOFF = 0x80;
      
      /**
       * MIDI event: Sustain pedal
       */
      public final static int SUSTAIN = 0x40;
      
      /**
       * MIDI event: Reverb
       */
      public final static int REVERB = 0x5B;
       
      /**
       * Metadata in MIDI format: meter
       */
      public final static int METER = 0x58;
      /**
       * Metadata in MIDI format: key signature
       */
      public final static int KEY_SIGNATURE = 0x59;
      /**
       * The track name
       */
      public final static int TRACK_NAME = 0x03;
      
      /**
       * Lyrics
       */
      public final static int LYRICS = 0x05;
}
