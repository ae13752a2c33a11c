/*
 * Measures an object's size as the length of its Java serialization, stream header and class
 * descriptors included, returning -1 for null and throwing IOException (such as
 * NotSerializableException) when the object graph can't be serialized.
 */
package net.raltenix.midisequencer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class MySoundFontParserMemory {


  static int sizeOf(Object object) throws IOException {
    if(object == null) {
      return -1;
    }

    // serialize the object into a byte array to measure its size
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bos);
    out.writeObject(object);
    out.flush();
    out.close();


    byte[] objectByteArray = bos.toByteArray();
    return objectByteArray == null ? 0 : objectByteArray.length;
  }



}
