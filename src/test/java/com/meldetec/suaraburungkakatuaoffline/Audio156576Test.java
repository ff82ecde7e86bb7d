package com.meldetec.suaraburungkakatuaoffline;

public class Audio156576Test extends AudioScreenTest<Audio156576> {
    public Audio156576Test() {
        super(Audio156576.class, "Galah", "Audio156576");
    }
}
