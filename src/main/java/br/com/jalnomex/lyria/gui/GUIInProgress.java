package br.com.jalnomex.lyria.gui;

/**
 * Progress window of the viewer; here only the type of an RTImageBox field, which nothing calls.
 */
public class GUIInProgress {
}
