package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;

/**
 * Loads, stores and manages meteorology symbols.
 *
 * Load order:
 *   1. Bundled default JSON from resources/meteorology/standard-weather-symbols.json
 *   2. Fallback to the MeteorologyFeatureCatalog templates if the bundled JSON fails or yields nothing
 *   3. org.lanvivio.capella.datascience.services.meteorologySymbols extension points
 *   4. User-customized symbols
 *
 * All reads/writes to the effective symbol map are synchronized.
 */
public class MeteorologySymbolRegistry
{
  /** Extension point identifier for external symbol contributions. */
  public static final String EXTENSION_POINT_ID = "org.lanvivio.capella.datascience.services.meteorologySymbols"; //$NON-NLS-1$

  /** Path within the bundle to the default built-in JSON resource. */
  private static final String BUNDLED_JSON_PATH = "/resources/meteorology/standard-weather-symbols.json"; //$NON-NLS-1$

  // --- Singleton ---
  private static final MeteorologySymbolRegistry INSTANCE = new MeteorologySymbolRegistry();

  public static MeteorologySymbolRegistry getInstance()
  {
    return INSTANCE;
  }

  // --- State ---
  private final Map<String, MeteorologySymbolDefinition> builtInSymbols = new LinkedHashMap<>();
  private final Map<String, MeteorologySymbolDefinition> extensionSymbols = new LinkedHashMap<>();
  private final Map<String, MeteorologySymbolDefinition> userSymbols = new LinkedHashMap<>();
  private final Map<String, MeteorologySymbolDefinition> effectiveSymbols = new LinkedHashMap<>();
  private final List<IMeteorologySymbolRegistryListener> listeners = new CopyOnWriteArrayList<>();

  private boolean initialized = false;

  public MeteorologySymbolRegistry()
  {
    // Every instance, not only INSTANCE, loads all sources as soon as it is constructed.
    initialize();
  }

  /**
   * Initializes the registry from all sources.
   * Subsequent calls have no effect once the registry is initialized.
   */
  public synchronized void initialize()
  {
    if( initialized )
      return;

    // The effective map has to be computed after both loads, because recomputeEffectiveSymbols
    // only copies what the three source maps hold at that moment.
    loadBuiltInSymbols();
    loadExtensionContributions();
    recomputeEffectiveSymbols();

    // Set last, so an exception thrown from any step leaves initialized false and a later call
    // reloads everything.
    initialized = true;
  }

  /**
   * Loads built-in symbols from the bundled JSON resource, with fallback to the
   * legacy MeteorologyFeatureCatalog.
   */
  private void loadBuiltInSymbols()
  {
    builtInSymbols.clear();

    // Try loading the bundled JSON resource first
    try( InputStream is = getClass().getResourceAsStream( BUNDLED_JSON_PATH ))
    {
      // A missing resource gives null rather than an exception, and the isEmpty check below then
      // applies the fallback.
      if( is != null )
      {
        MeteorologySymbolLibrary library = MeteorologySymbolSerializer.deserializeLibrary( is );
        if( library != null )
        {
          for( MeteorologySymbolDefinition sym : library.getSymbols() )
          {
            if( sym != null && sym.getId() != null )
            {
              builtInSymbols.put( sym.getId(), sym );
            }
          }
        }
      }
    }
    catch( Exception e )
    {
      // JSON resource not available or parse failed; fall back to catalog
      loadFallbackDefaults();
    }

    // Fallback: populate from hardcoded catalog if JSON load gave no results
    if( builtInSymbols.isEmpty() )
    {
      // Also runs when the resource is missing or its symbols all lack an ID. Catalog entries with
      // the same ID overwrite each other.
      loadFallbackDefaults();
    }
  }

  /**
   * Fallback loader using the hardcoded MeteorologyFeatureCatalog.
   */
  private void loadFallbackDefaults()
  {
    for( MeteorologyFeatureTemplate template : MeteorologyFeatureCatalog.getAllTemplates() )
    {
      MeteorologySymbolDefinition def = MeteorologySymbolDefinition.fromTemplate( template );
      if( def != null && def.getId() != null )
      {
        builtInSymbols.put( def.getId(), def );
      }
    }
  }

  /**
   * Loads contributions from the Eclipse extension point.
   * Each extension may point to a JSON resource path within its plugin, or declare
   * a symbol inline.
   *
   * Extension point schema:
   * <pre>
   * &lt;extension point="org.lanvivio.capella.datascience.services.meteorologySymbols"&gt;
   *   &lt;library jsonPath="resources/my-symbols.json"/&gt;
   *   &lt;symbol id="my_symbol" name="..." category="..." .../&gt;
   * &lt;/extension&gt;
   * </pre>
   */
  public synchronized void loadExtensionContributions()
  {
    // Only refills extensionSymbols. The effective map picks up the change at the next
    // recomputeEffectiveSymbols call, which initialize and every user-symbol mutator make.
    extensionSymbols.clear();

    try
    {
      // Outside a running OSGi platform, such as plain unit tests, no extension symbols are
      // loaded.
      if( !Platform.isRunning() )
        return;

      IExtensionRegistry registry = Platform.getExtensionRegistry();
      if( registry == null )
        return;

      IConfigurationElement[] elements = registry.getConfigurationElementsFor( EXTENSION_POINT_ID );
      // Libraries and inline symbols share one map, so the last contribution read for a given ID
      // wins. A Throwable escaping here stops the loop but keeps entries already read.
      for( IConfigurationElement element : elements )
      {
        String name = element.getName();

        // Element names other than "library" and "symbol" are ignored.
        if( "library".equals( name ) ) //$NON-NLS-1$
        {
          loadLibraryExtension( element );
        }
        else if( "symbol".equals( name ) ) //$NON-NLS-1$
        {
          loadSymbolExtension( element );
        }
      }
    }
    catch( Throwable t )
    {
      // Ignore failures while reading the extension registry
    }
  }

  /**
   * Loads a symbol library from a JSON resource declared in an extension.
   */
  private void loadLibraryExtension( IConfigurationElement element )
  {
    // jsonPath is resolved with getEntry inside the contributing bundle, relative to its root, not
    // inside this bundle.
    String contributorBundle = element.getContributor().getName();
    String jsonPath = element.getAttribute( "jsonPath" ); //$NON-NLS-1$

    if( contributorBundle == null || jsonPath == null )
      return;

    try
    {
      Bundle bundle = Platform.getBundle( contributorBundle );
      if( bundle == null )
        return;

      URL url = bundle.getEntry( jsonPath );
      if( url == null )
        return;

      try( InputStream is = url.openStream() )
      {
        // A library that fails to parse contributes nothing, since parsing finishes before any
        // entry is put.
        MeteorologySymbolLibrary library = MeteorologySymbolSerializer.deserializeLibrary( is );
        if( library != null )
        {
          for( MeteorologySymbolDefinition sym : library.getSymbols() )
          {
            if( sym != null && sym.getId() != null )
            {
              extensionSymbols.put( sym.getId(), sym );
            }
          }
        }
      }
    }
    catch( Exception e )
    {
      // Ignore unreadable library contributions
    }
  }

  /**
   * Loads a single symbol declared inline in an extension point contribution.
   */
  private void loadSymbolExtension( IConfigurationElement element )
  {
    try
    {
      String id = element.getAttribute( "id" ); //$NON-NLS-1$
      String name = element.getAttribute( "name" ); //$NON-NLS-1$
      String cat = element.getAttribute( "category" ); //$NON-NLS-1$
      String standard = element.getAttribute( "standard" ); //$NON-NLS-1$
      String fType = element.getAttribute( "featureType" ); //$NON-NLS-1$
      String geomTypeStr = element.getAttribute( "geometryType" ); //$NON-NLS-1$
      String queryTypeStr = element.getAttribute( "defaultQueryType" ); //$NON-NLS-1$
      String wkt = element.getAttribute( "defaultWkt" ); //$NON-NLS-1$

      // Style attributes
      String stroke = element.getAttribute( "strokeColor" ); //$NON-NLS-1$
      String fill = element.getAttribute( "fillColor" ); //$NON-NLS-1$
      String strokeWidthStr = element.getAttribute( "strokeWidth" ); //$NON-NLS-1$
      String strokePatternStr = element.getAttribute( "strokePattern" ); //$NON-NLS-1$
      String alphaStr = element.getAttribute( "fillAlpha" ); //$NON-NLS-1$
      String glyph = element.getAttribute( "symbolGlyph" ); //$NON-NLS-1$
      String pipStyleStr = element.getAttribute( "pipStyle" ); //$NON-NLS-1$
      String desc = element.getAttribute( "description" ); //$NON-NLS-1$

      // Enum names must match exactly. An unknown geometry or query type, or a non-numeric width
      // or alpha, throws and drops the whole symbol. A bad stroke pattern or pip style only falls
      // back to its default.
      WMSGeometryQuery.GeometryType geomType = geomTypeStr != null
        ? WMSGeometryQuery.GeometryType.valueOf( geomTypeStr )
        : WMSGeometryQuery.GeometryType.LINESTRING;

      WMSGeometryQuery.WMSQueryType qType = queryTypeStr != null
        ? WMSGeometryQuery.WMSQueryType.valueOf( queryTypeStr )
        : WMSGeometryQuery.WMSQueryType.GET_TRANSECT;

      // Defaults when the attribute is absent: stroke width 2, fill alpha 64.
      int strokeWidth = strokeWidthStr != null ? Integer.parseInt( strokeWidthStr ) : 2;
      int alpha = alphaStr != null ? Integer.parseInt( alphaStr ) : 64;

      MeteorologyStyle.StrokePattern pattern = MeteorologyStyle.StrokePattern.SOLID;
      if( strokePatternStr != null )
      {
        try
        { pattern = MeteorologyStyle.StrokePattern.valueOf( strokePatternStr ); }
        catch( Exception e )
        { /* default to SOLID */ }
      }

      MeteorologyStyle.PipStyle pip = MeteorologyStyle.PipStyle.NONE;
      if( pipStyleStr != null )
      {
        try
        { pip = MeteorologyStyle.PipStyle.valueOf( pipStyleStr ); }
        catch( Exception e )
        { /* default to NONE */ }
      }

      MeteorologyStyle style = new MeteorologyStyle(
        stroke, fill, strokeWidth, pattern, alpha,
        glyph, pip, 32, 8 );

      MeteorologySymbolDefinition def = new MeteorologySymbolDefinition(
        id, name, cat, standard, fType,
        null, null,
        geomType, qType, wkt,
        style, desc );

      if( id != null )
      {
        extensionSymbols.put( id, def );
      }
    }
    catch( Exception e )
    {
      // Ignore malformed extension entries
    }
  }

  /**
   * Recomputes the effective merged symbol map with priority: user > extension > builtin.
   * Thread-safe.
   */
  private synchronized void recomputeEffectiveSymbols()
  {
    // Later putAll calls replace entries with the same ID, giving user over extension over
    // built-in.
    effectiveSymbols.clear();
    effectiveSymbols.putAll( builtInSymbols );
    effectiveSymbols.putAll( extensionSymbols );
    effectiveSymbols.putAll( userSymbols );
  }

  // ===== Public API =====

  /**
   * Returns all symbols (effective set).
   */
  public synchronized List<MeteorologySymbolDefinition> getAllSymbols()
  {
    // Snapshot copy: later registry changes don't affect the returned list, but the definitions
    // themselves are shared.
    return Collections.unmodifiableList( new ArrayList<>( effectiveSymbols.values() ));
  }

  /**
   * Returns symbols filtered by category.
   *
   * @param category category name, or {@code null}/empty for all
   */
  public synchronized List<MeteorologySymbolDefinition> getSymbolsByCategory( String category )
  {
    // A whitespace-only category also means all symbols.
    if( category == null || category.isBlank() )
      return getAllSymbols();

    List<MeteorologySymbolDefinition> result = new ArrayList<>();
    for( MeteorologySymbolDefinition def : effectiveSymbols.values() )
    {
      // The match ignores case. A symbol with a null category never matches a non-blank filter.
      if( category.equalsIgnoreCase( def.getCategory() ))
      {
        result.add( def );
      }
    }
    return Collections.unmodifiableList( result );
  }

  /**
   * Finds a symbol by ID or feature type.
   *
   * @param idOrFeatureType symbol ID or feature type key
   * @return the matching definition, or {@code null}
   */
  public synchronized MeteorologySymbolDefinition findSymbol( String idOrFeatureType )
  {
    // Lookup order: an exact, case-sensitive ID first, then the first symbol in effective-map
    // order whose feature type or name matches ignoring case.
    if( idOrFeatureType == null || idOrFeatureType.isBlank() )
      return null;

    // First try exact ID match
    MeteorologySymbolDefinition found = effectiveSymbols.get( idOrFeatureType );
    if( found != null )
      return found;

    // Then try feature type match
    for( MeteorologySymbolDefinition def : effectiveSymbols.values() )
    {
      // Feature type and name are tested per symbol, so an earlier symbol matching by name wins
      // over a later one matching by feature type.
      if( idOrFeatureType.equalsIgnoreCase( def.getFeatureType() ))
        return def;
      if( idOrFeatureType.equalsIgnoreCase( def.getName() ))
        return def;
    }

    return null;
  }

  /**
   * Returns only user-customized symbols.
   */
  public synchronized List<MeteorologySymbolDefinition> getUserSymbols()
  {
    return Collections.unmodifiableList( new ArrayList<>( userSymbols.values() ));
  }

  /**
   * Sets user symbols (replacing all previous user symbols).
   *
   * @param symbols the new user symbols (nullable)
   */
  public synchronized void setUserSymbols( List<MeteorologySymbolDefinition> symbols )
  {
    // A null list just clears user symbols. Null entries and entries without an ID are skipped,
    // and for duplicate IDs the last one wins.
    userSymbols.clear();
    if( symbols != null )
    {
      for( MeteorologySymbolDefinition sym : symbols )
      {
        if( sym != null && sym.getId() != null )
        {
          userSymbols.put( sym.getId(), sym );
        }
      }
    }
    recomputeEffectiveSymbols();
    // Listeners run while this method still holds the registry lock. A listener may call back into
    // the registry on the same thread, but another thread calling in blocks until all listeners
    // return.
    fireSymbolsChanged();
  }

  /**
   * Registers a single user symbol.
   */
  public synchronized void registerUserSymbol( MeteorologySymbolDefinition symbol )
  {
    if( symbol == null || symbol.getId() == null )
      return;

    userSymbols.put( symbol.getId(), symbol );
    recomputeEffectiveSymbols();
    fireSymbolsChanged();
  }

  /**
   * Removes a user symbol by ID. Built-in symbols cannot be removed via this method.
   *
   * @param symbolId the symbol ID to remove
   * @return {@code true} if a symbol was removed
   */
  public synchronized boolean removeUserSymbol( String symbolId )
  {
    if( symbolId == null )
      return false;

    // Only the user entry goes. An extension or built-in symbol with the same ID becomes effective
    // again.
    boolean removed = userSymbols.remove( symbolId ) != null;
    if( removed )
    {
      recomputeEffectiveSymbols();
      fireSymbolsChanged();
    }
    return removed;
  }

  /**
   * Resets to factory defaults (clears all user customizations).
   */
  public synchronized void restoreDefaults()
  {
    // Built-in and extension maps are not reloaded; only user entries are dropped.
    userSymbols.clear();
    recomputeEffectiveSymbols();
    fireSymbolsChanged();
  }

  /**
   * Imports symbols from a JSON file and merges them into the user set.
   *
   * @param file the JSON file to import
   * @throws Exception if parsing fails
   */
  public synchronized void importSymbols( File file ) throws Exception
  {
    // Throws for a missing file or unparsable JSON before anything is merged. Imported IDs replace
    // existing user entries with the same ID, and other user entries stay.
    MeteorologySymbolLibrary library = MeteorologySymbolSerializer.importFromFile( file );
    if( library != null && library.getSymbols() != null )
    {
      for( MeteorologySymbolDefinition sym : library.getSymbols() )
      {
        if( sym != null && sym.getId() != null )
        {
          userSymbols.put( sym.getId(), sym );
        }
      }
      recomputeEffectiveSymbols();
      fireSymbolsChanged();
    }
  }

  /**
   * Exports the effective symbol set to a JSON file.
   *
   * @param file target file
   * @throws Exception if writing fails
   */
  public synchronized void exportSymbols( File file ) throws Exception
  {
    // Exports the whole effective set, including built-in and extension symbols, not only user
    // ones.
    MeteorologySymbolSerializer.exportToFile( file, getAllSymbols() );
  }

  // --- Listener support ---

  /**
   * Adds a listener for symbol registry changes.
   *
   * @param listener the listener to add
   */
  public void addListener( IMeteorologySymbolRegistryListener listener )
  {
    // Duplicate registrations are ignored, so each listener is notified once per change.
    if( listener != null && !listeners.contains( listener ))
    {
      listeners.add( listener );
    }
  }

  /**
   * Removes a previously registered listener.
   *
   * @param listener the listener to remove
   */
  public void removeListener( IMeteorologySymbolRegistryListener listener )
  {
    if( listener != null )
    {
      listeners.remove( listener );
    }
  }

  /**
   * Notifies all listeners that symbols have changed.
   */
  private void fireSymbolsChanged()
  {
    // Iterates a copy-on-write snapshot, so listeners may add or remove listeners during
    // notification. Exceptions are swallowed so one failing listener neither stops the others nor
    // undoes the change.
    for( IMeteorologySymbolRegistryListener listener : listeners )
    {
      try
      {
        listener.symbolsChanged( this );
      }
      catch( Throwable t )
      {
        // Protect against listener exceptions
      }
    }
  }
}
