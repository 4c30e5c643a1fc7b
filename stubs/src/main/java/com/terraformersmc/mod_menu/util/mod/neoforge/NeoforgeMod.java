// Stand-in for the mod-list mod's NeoforgeMod (optional mod): an entry of the mod list with its mod id and source link.
package com.terraformersmc.mod_menu.util.mod.neoforge;

public class NeoforgeMod {
    private final String id;
    private final String source;

    public NeoforgeMod(String id, String source) {
        this.id = id;
        this.source = source;
    }

    public String getId() { return id; }

    public String getSource() { return source; }
}
