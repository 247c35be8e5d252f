package com.dalbevio.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source for some simple part data.  To prevent the creation of unnecessary copies of the data, the source will create InputStream when needed.
 */
public interface PartSource {
  
  /**
   * Gets the length of the data.
   * 
   * @return the length of the data.
   */
  long getLength();

  /**
   * Gets the current filename.
   * 
   * @return the filename.
   */
  String getFileName();
  
  /**
   * Gets a new InputStream for reading this source.  This method can be called more than once and should therefore return a new stream every time.
   * 
   * @return A new InputStream.
   * 
   * @throws IOException If an IO problem occurs.
   */
  InputStream createInputStream() throws IOException;
  
}
