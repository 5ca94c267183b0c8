package com.dh.platform.web;

/**
 * What a web page's script can ask of the screen that shows it (through DHDomesticJs).
 */
public interface WebInteraction {

    void onBack();

    void webClose();
}
