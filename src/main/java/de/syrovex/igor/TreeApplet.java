/*
 * Prefuse applet whose content pane is whatever HypoTree.show returns for one fixed data address.
 */
package de.syrovex.igor;

import prefuse.util.ui.JPrefuseApplet;

public class TreeApplet extends JPrefuseApplet {

    @Override
    public void init() {
        setContentPane(HypoTree.show("http://hypotree.example/applet/data/hanoi.tml"));
    }

}
