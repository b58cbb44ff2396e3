// Stand-in for the ZBar Android SDK, which can't be had: the symbols of the last scan.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
