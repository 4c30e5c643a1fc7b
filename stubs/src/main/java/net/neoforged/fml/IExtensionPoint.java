// Stand-in for FML's IExtensionPoint: marker of the extension objects a mod registers on its ModContainer.
package net.neoforged.fml;

public interface IExtensionPoint {
}
