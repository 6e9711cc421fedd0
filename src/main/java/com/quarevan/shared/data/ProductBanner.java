package com.quarevan.shared.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The product information read from a product-info file (a properties file with the keys
 * Product, Version and Copyright).
 */
public class ProductBanner implements Serializable {

  public String m_copyright;
  public String m_product;
  public String m_version;

  /**
   * @param quiet true: a file that cannot be read gives an empty banner instead of null
   */
  public static ProductBanner loadFromFile( String fileName, boolean quiet ) {
    Properties props = new Properties();
    try( InputStream in = new FileInputStream( fileName ) ) {
      props.load( in );
    }
    catch( IOException e ) {
      if( !quiet )
        return null;
    }
    ProductBanner banner = new ProductBanner();
    banner.m_product = props.getProperty( "Product" );
    banner.m_version = props.getProperty( "Version" );
    banner.m_copyright = props.getProperty( "Copyright" );
    return banner;
  }
}
