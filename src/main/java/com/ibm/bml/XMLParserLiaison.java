package com.ibm.bml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses BML documents with the JDK's XML parser, keeping processing instructions. */
public class XMLParserLiaison
{
   /** name is used only in the message of the IOException that a parse error becomes. */
   public Document readStream(String name, Reader reader)
   throws IOException
   {
      try
      {
         // A new factory for each call, with default settings: not namespace aware and not
         // validating. Processing instructions stay in the DOM as nodes.
         return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
      }
      catch (SAXException | ParserConfigurationException ex)
      {
         // Callers see a parse error only as an IOException whose message starts with name, for
         // example "test: ...".
         throw new IOException(name + ": " + ex.getMessage());
      }
   }
}
