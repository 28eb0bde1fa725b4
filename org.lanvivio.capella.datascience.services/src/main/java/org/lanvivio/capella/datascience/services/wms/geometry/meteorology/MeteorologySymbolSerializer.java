package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jackson JSON serialization and deserialization for meteorology symbol definitions.
 *
 * All methods use the shared, preconfigured {@link ObjectMapper} instance.
 */
public final class MeteorologySymbolSerializer
{
  /**
   * Shared by every method here, so reconfiguring the instance returned by getObjectMapper changes
   * their behaviour too.
   */
  private static final ObjectMapper MAPPER = createObjectMapper();

  private static ObjectMapper createObjectMapper()
  {
    ObjectMapper mapper = new ObjectMapper();
    mapper.enable( SerializationFeature.INDENT_OUTPUT );
    // Extra JSON fields are ignored instead of failing the whole parse.
    mapper.disable( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES );
    return mapper;
  }

  /**
   * Returns the preconfigured, shared ObjectMapper instance.
   */
  public static ObjectMapper getObjectMapper()
  {
    return MAPPER;
  }

  // ===== Serialization =====

  /**
   * Serializes a single symbol definition to a JSON string.
   *
   * @param symbol the symbol definition (nullable)
   * @return JSON string, or empty object if symbol is null
   * @throws IOException if serialization fails
   */
  public static String serialize( MeteorologySymbolDefinition symbol ) throws IOException
  {
    // A null symbol serializes to "{}", not "null".
    if( symbol == null )
      return "{}"; //$NON-NLS-1$
    return MAPPER.writeValueAsString( symbol );
  }

  /**
   * Serializes a symbol library to a JSON string.
   *
   * @param library the symbol library (nullable)
   * @return JSON string
   * @throws IOException if serialization fails
   */
  public static String serialize( MeteorologySymbolLibrary library ) throws IOException
  {
    if( library == null )
      return "{}"; //$NON-NLS-1$
    return MAPPER.writeValueAsString( library );
  }

  /**
   * Serializes a list of symbols as a JSON array.
   *
   * @param symbols list of symbol definitions (nullable)
   * @return JSON string
   * @throws IOException if serialization fails
   */
  public static String serialize( List<MeteorologySymbolDefinition> symbols ) throws IOException
  {
    if( symbols == null )
      return "[]"; //$NON-NLS-1$
    return MAPPER.writeValueAsString( symbols );
  }

  // ===== Deserialization =====

  /**
   * Deserializes a single symbol from JSON.
   *
   * @param json the JSON string
   * @return deserialized symbol, or {@code null} if input was empty/null
   * @throws IOException if parsing fails
   */
  public static MeteorologySymbolDefinition deserializeDefinition( String json ) throws IOException
  {
    if( json == null || json.trim().isEmpty() )
      return null;
    return MAPPER.readValue( json, MeteorologySymbolDefinition.class );
  }

  /**
   * Deserializes a single symbol from an input stream.
   *
   * @param in the input stream
   * @return deserialized symbol, or {@code null} if stream is null
   * @throws IOException if parsing fails
   */
  public static MeteorologySymbolDefinition deserializeDefinition( InputStream in ) throws IOException
  {
    if( in == null )
      return null;
    return MAPPER.readValue( in, MeteorologySymbolDefinition.class );
  }

  /**
   * Deserializes a symbol library from JSON.
   *
   * @param json the JSON string (either {@link MeteorologySymbolLibrary} JSON, a plain
   *             {@link MeteorologySymbolDefinition} array JSON, or a single symbol definition)
   * @return parsed library, or empty library if input was null/empty
   * @throws IOException if parsing fails
   */
  public static MeteorologySymbolLibrary deserializeLibrary( String json ) throws IOException
  {
    // Blank input gives an empty library rather than an exception.
    if( json == null || json.trim().isEmpty() )
      return new MeteorologySymbolLibrary();

    // Try library format first
    try
    {
      // Because unknown properties are ignored, other JSON objects, such as a single definition,
      // can parse as a library without symbols. Only a non-empty symbol list or an explicit symbols
      // field is taken as proof of the library format.
      MeteorologySymbolLibrary library = MAPPER.readValue( json, MeteorologySymbolLibrary.class );
      if( library != null && library.getSymbols() != null
        && ( !library.getSymbols().isEmpty() || MAPPER.readTree( json ).has( "symbols" ) ) ) //$NON-NLS-1$
      {
        return library;
      }
    }
    catch( Exception e )
    {
      // Not a library object, may be a plain array
    }

    // Try plain array of symbol definitions
    try
    {
      List<MeteorologySymbolDefinition> symbols = MAPPER.readValue( json,
        new TypeReference<List<MeteorologySymbolDefinition>>() {} );
      if( symbols != null )
      {
        // An empty array "[]" is accepted here and yields an imported library with no symbols.
        return new MeteorologySymbolLibrary(
          "imported.library", "Imported Weather Symbols", "1.0.0", "User", "Imported symbols", symbols );
      }
    }
    catch( Exception e )
    {
      // Not an array either
    }

    // Try as a single symbol definition
    try
    {
      // Cannot return null here, since blank input was rejected above.
      MeteorologySymbolDefinition single = deserializeDefinition( json );
      if( single != null )
      {
        List<MeteorologySymbolDefinition> symbols = new ArrayList<>();
        symbols.add( single );
        return new MeteorologySymbolLibrary(
          "single.library", single.getName(), "1.0.0", "User", single.getDescription(), symbols );
      }
    }
    catch( Exception e )
    {
      // Not a single object
    }

    // Reached only when all three formats fail, and the individual parse errors are discarded.
    throw new IOException( "Unable to parse JSON as MeteorologySymbolLibrary, symbol list, or single symbol" ); //$NON-NLS-1$
  }

  /**
   * Deserializes a symbol library from an input stream.
   *
   * @param in the input stream
   * @return parsed library, or empty library if stream is null
   * @throws IOException if parsing fails
   */
  public static MeteorologySymbolLibrary deserializeLibrary( InputStream in ) throws IOException
  {
    if( in == null )
      return new MeteorologySymbolLibrary();

    // Read all bytes to a string first, then delegate to the string variant
    byte[] bytes = in.readAllBytes();
    String content = new String( bytes, StandardCharsets.UTF_8 );
    return deserializeLibrary( content );
  }

  /**
   * Deserializes a symbol list from JSON.
   *
   * @param json the JSON string
   * @return list of symbols, or empty list if input was null/empty
   * @throws IOException if parsing fails
   */
  public static List<MeteorologySymbolDefinition> deserializeList( String json ) throws IOException
  {
    if( json == null || json.trim().isEmpty() )
      return Collections.emptyList();

    MeteorologySymbolLibrary library = deserializeLibrary( json );
    return library != null ? library.getSymbols() : Collections.emptyList();
  }

  /**
   * Deserializes a symbol list from an input stream.
   */
  public static List<MeteorologySymbolDefinition> deserializeList( InputStream in ) throws IOException
  {
    if( in == null )
      return Collections.emptyList();

    MeteorologySymbolLibrary library = deserializeLibrary( in );
    return library != null ? library.getSymbols() : Collections.emptyList();
  }

  // ===== File I/O helpers =====

  /**
   * Exports a symbol library to a JSON file.
   *
   * @param file the target file
   * @param library the library to export
   * @throws IOException if writing fails
   */
  public static void exportToFile( File file, MeteorologySymbolLibrary library ) throws IOException
  {
    // A null file or library writes nothing and reports no error.
    if( file == null || library == null )
      return;

    // Ensure parent directory exists
    File parent = file.getParentFile();
    if( parent != null && !parent.exists() )
    {
      // The mkdirs result is not checked. If the directory is still missing, opening the stream
      // below throws.
      parent.mkdirs();
    }

    // An existing file is overwritten, and the writer is closed even if serialization fails.
    try( OutputStreamWriter writer = new OutputStreamWriter(
      new FileOutputStream( file ), StandardCharsets.UTF_8 ))
    {
      writer.write( serialize( library ));
    }
  }

  /**
   * Exports a list of symbols to a JSON file.
   *
   * @param file the target file
   * @param symbols the symbols to export
   * @throws IOException if writing fails
   */
  public static void exportToFile( File file, List<MeteorologySymbolDefinition> symbols ) throws IOException
  {
    // The metadata is fixed, and a null list is passed through unchanged.
    MeteorologySymbolLibrary library = new MeteorologySymbolLibrary(
      "export.library", "Exported Weather Symbols", "1.0.0", "Capella Geoscience",
      "Exported meteorological symbols and synoptic charts", symbols );

    exportToFile( file, library );
  }

  /**
   * Imports a symbol library from a JSON file.
   *
   * @param file the source file
   * @return the imported library
   * @throws IOException if the file is null or does not exist, or if reading fails
   */
  public static MeteorologySymbolLibrary importFromFile( File file ) throws IOException
  {
    // A null file produces the message "File does not exist: null".
    if( file == null || !file.exists() )
      throw new IOException( "File does not exist: " + file ); //$NON-NLS-1$

    try( FileInputStream in = new FileInputStream( file ))
    {
      return deserializeLibrary( in );
    }
  }

  /**
   * Prevent instantiation.
   */
  private MeteorologySymbolSerializer()
  {
    // utility class
  }
}
