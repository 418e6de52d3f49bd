package com.zensator.mcbruninho.vocemeconquistou;

/** How the screens' tracks are played: the app streams them through AudioService. */
public enum PlayerType {
    /**
     * The only value, so every screen plays the same way.
     */
    STREAM
}
