/*
 * Exercises DbFile in the working directory through one fixed sequence: delete, check it is
 * invalid, recreate it, then register keys and look them up. Each check prints a reason, deletes
 * the file and returns false on the first mismatch, so later steps rely on earlier ones having
 * held. main registers the Certicom provider and reports ~~PASSED or ~~FAILED, exiting with status
 * 1 on failure. The file is deleted on both the passing and failing paths.
 */
package net.rim.device.codesigning.barsigner;

import com.certicom.ecc.jcae.Certicom;

import java.security.Security;

public class DbFileTest
{

    public final String indent = "    ";
    

    public static void main( String[] args )
    {
    	Security.addProvider( new Certicom() );
        DbFileTest test = new DbFileTest();
        
         
        if( test.testDbFile() )
        {
            System.out.println( "~~PASSED" );
        }
        else
        {
            System.out.println( "~~FAILED" );
            System.out.flush();
	    System.exit( 1 );
        } 
        
    }
    
    
    boolean testDbFile()
    {
	DbFile df = new DbFile( "." );

	// The test expects the same df object to report not valid straight after delete, without being
	// rebuilt.
	df.delete();

	if( df.isValid() )
	{
	    System.out.println( "DB file valid even though we have just " +
				"deleted it" );
	    df.delete();
	    return false;
	}

	// A fresh DbFile on the same directory must report valid, so construction alone is expected to
	// leave a usable file.
	df = new DbFile( "." );
	
	if( !df.isValid() )
	{
	    System.out.println( "DB file not valid even though we just " +
				"created a new one" );
	    df.delete();
	    return false;
	}

        if( df.isRegistered( "ABCD" ) )
        {
            System.out.println( "ABCD is registered even though it should "+
                                "not be" );
            df.delete();
            return false;
        }

        // Records whether getUrl threw; for an unregistered key the test requires an exception, so
        // returning null or an empty string would fail this step.
        boolean failed = false;

        try
        {
            df.getUrl( "ABCD" );
        }
        catch( Exception e )
        {
            failed = true;
        }

        if( !failed )
        {
            System.out.println( "Was able to retrieve URL for ABCD even " +
                                "though ABCD is not registered" );
            df.delete();
            return false;
        }

        try
        {
            // Arguments are the key, a second value and a URL; no later step reads the second
            // value back.
            df.addEntry( "ABCD", "1234", "http://ABCDURL" );
        }
        catch( Exception e )
        {
            System.out.println( "Was not able to add a new ABCD entry" );
            df.delete();
            return false;
        }

        if( !df.isRegistered( "ABCD" ) )
        {
            System.out.println( "ABCD is not registered even though it " +
                                "should be" );
            df.delete();
            return false;
        }

        failed = false;

        try
        {
            df.getUrl( "ABCD" );
        }
        catch( Exception e )
        {
            failed = true;
        }

        if( failed )
        {
            System.out.println( "Was not able to retrieve URL for ABCD " +
                                "even though ABCD is registered" );
            df.delete();
            return false;
        }

        try
        {
            df.addEntry( "EFGH", "5678", "http://EFGHURL" );
        }
        catch( Exception e )
        {
            System.out.println( "Was not able to add a new ABCD entry" );
            df.delete();
            return false;
        }

        if( !df.isRegistered( "EFGH" ) )
        {
            System.out.println( "EFGH is not registered even though it " +
                                "should be" );
            df.delete();
            return false;
        }

        failed = false;

        try
        {
            df.getUrl( "EFGH" );
        }
        catch( Exception e )
        {
            failed = true;
        }

        if( failed )
        {
            System.out.println( "Was not able to retrieve URL for EFGH " +
                                "even though EFGH is registered" );
            df.delete();
            return false;
        }

        // Checking ABCD again after EFGH was added confirms that a second addEntry keeps earlier
        // entries instead of replacing them.
        if( !df.isRegistered( "ABCD" ) )
        {
            System.out.println( "ABCD is not registered even though it " +
                                "should be (after EFGH)" );
            df.delete();
            return false;
        }

        failed = false;

        try
        {
            df.getUrl( "ABCD" );
        }
        catch( Exception e )
        {
            failed = true;
        }

        if( failed )
        {
            System.out.println( "Was not able to retrieve URL for ABCD even " +
                                "though ABCD is registered (after EFGH)" );
            df.delete();
            return false;
        }


	// Five more entries share the same second value and URL and are never read back, so this step
	// only requires that repeated values are accepted without an exception.
	try
	{
	    df.addEntry( "Z1Z1", "9999", "http://entries.example" );
	    df.addEntry( "Z2Z2", "9999", "http://entries.example" );
	    df.addEntry( "Z3Z3", "9999", "http://entries.example" );
	    df.addEntry( "Z4Z4", "9999", "http://entries.example" );
	    df.addEntry( "Z5Z5", "9999", "http://entries.example" );
	}
        catch( Exception e )
        {
            System.out.println( "Was not able to add more new entries" );
            df.delete();
            return false;
        }

        df.delete();

        return true;
    }
    
}
