/*
 * Registers the Certicom security provider, builds a BarSigner and passes only if its printUsage
 * call throws no exception. It prints ~~PASSED or ~~FAILED as the final marker.
 */
package net.rim.device.codesigning.barsigner;

import com.certicom.ecc.jcae.Certicom;

import java.security.Security;

public class BarSignerUsageTest
{
    public final String indent = "    ";

    BarSigner signer;


    //
    // main
    //
    public static void main( String[] args )
    {
        Security.addProvider( new Certicom() );
        BarSignerUsageTest test = new BarSignerUsageTest();
        
        if( test.runUsageTest() )
        {
            System.out.println( "~~PASSED" );
            System.out.flush();
        }
        else
        {
            System.out.println( "~~FAILED" );
            System.out.flush();
            // The nonzero exit status lets a calling script detect failure without parsing the
            // printed marker.
            System.exit( 1 );
        }
    }        


    //
    // runUsageTest
    //
    boolean runUsageTest()
    {
        signer = new BarSigner();

        if( !usageTest() )
        {
            System.out.println( "usageTest() failed" );
            return false;
        }

        return true;
    }


    //
    // usageTest
    //
    boolean usageTest()
    {
        try
        {
            // Any exception, checked or unchecked, counts as failure; what printUsage writes is
            // never inspected.
            signer.printUsage();
        }
        catch( Exception e )
        {
            return false;
        }
        
        return true;
    }

    
}
