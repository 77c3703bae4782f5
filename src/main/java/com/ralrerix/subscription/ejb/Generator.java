/*
 * Javadoc doclet that, for every interface among the documented classes, writes four Java source
 * files wrapping it as an EJB session component: a remote interface, an adapter that implements
 * the original interface by delegating to that remote, a home interface and a session bean.
 * start() sets the shared static target to each interface in turn and then runs the four
 * generators. Every name, package and method list they emit is derived from target, so target must
 * be set first. The generators share one static writer, which each opens on its own file, fills
 * through helpers that print fragments, and then closes.
 */
package com.ralrerix.subscription.ejb;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.RootDoc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Generator 
{
  /**
   * Holds one tab character, and all indentation in the generated code is built from it.
   */
  static String TAB = "	";
  static ClassDoc target;
  
  /**
   * Doclet entry point called by the javadoc tool. Classes are skipped. It returns true even when
   * a file could not be written, because the generators only print IO errors.
   */
  public static boolean start( RootDoc root )
  {
    ClassDoc[] classes = root.classes();
    for( int i = 0; i < classes.length; i++ )
      if( classes[i].isInterface() )
      {
        System.out.println( "*** " + classes[i].name() );
        target = classes[i];
        
        generateRemote();
        generateRemoteAdapter();
        generateHome();
        generateBean();
      }
      
    return true;
  }
  
  private static boolean inherited( ClassDoc cd )
  {
    if( target != null )
    {
      ClassDoc[] cds = cd.interfaces();
      for( int idx = 0; idx < cds.length; idx++ )
        if( cds[idx].equals( target ) )
          return true;
    }
    return false;
  }
  
  /**
   * Every emit helper prints to this writer, so whichever file the current generate method has
   * opened receives the output.
   */
  static PrintWriter writer;
  private static void generateRemote() 
  {
    System.out.println( "    generating remote interface" );
    
    try
    {
      // The file is created in the process's working directory, not in a folder matching the
      // package; interface IAccount gives IAccountRemote.java.
      writer = new PrintWriter( new FileWriter( getRemoteName() + ".java" ) );
      writer.println( "package " + getEJBPackageName() + ';' );
      generatePreamble();
      writer.println();
      writer.println( "public interface " + getRemoteName() );
      writer.print( "extends java.rmi.Remote, javax.ejb.EJBObject" );
      ClassDoc[] cds = target.interfaces();
      for( int i = 0; i < cds.length; i++ )
        writer.print( ", " + cds[i].qualifiedName() );
      writer.println( " {" );
      
      MethodDoc md[] = target.methods();
      for( int idx = 0; idx < md.length; idx++ )
        generateRemoteMethod( md[idx] );
      
      writer.println( "}" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    finally
    {
      // If opening the file failed, writer still holds the previous, already closed writer, or
      // null on the first run; the empty catch absorbs whatever close() does then.
      try { writer.close(); } catch( Exception e ) {}
    }
  }
  
  
  /**
   * Adds java.rmi.RemoteException to the redeclared method. If the method already throws X, the
   * output ends with a line "X" and then ", java.rmi.RemoteException;". Without a throws clause it
   * ends with ")" and then " throws java.rmi.RemoteException;".
   */
  private static void generateRemoteMethod( MethodDoc md ) 
  {
    generateMethod( md );
    writer.println( ( md.thrownExceptions().length > 0 ? ", " : " throws " )
                  + "java.rmi.RemoteException;" );
  }
  
  
  /**
   * Prints a method header without a terminator, and the caller appends ";" or " {". Types are
   * fully qualified and carry their array suffix, so a parameter s of type String[] prints as
   * "java.lang.String[] s".
   */
  private static void generateMethod( MethodDoc md ) 
  {
    writer.print( TAB + md.modifiers() + ' ' );
    writer.print( md.returnType().qualifiedTypeName() 
                  + md.returnType().dimension() + ' ' );
    writer.print( md.name() + '(' );
    
    Parameter[] params = md.parameters();
    if( params.length > 0 )
    {
      writer.print( params[0].type().qualifiedTypeName() 
                    + params[0].type().dimension() + ' ');
      writer.print( params[0].name() );
      
      for( int idx = 1; idx < params.length; idx++ )
      {
        writer.print( ", " + params[idx].type().qualifiedTypeName() 
                      + params[idx].type().dimension() + ' ' );
        writer.print( params[idx].name() );
      }
    }
    ClassDoc[] throwables = md.thrownExceptions();
    // This line and each exception line end with println, so the caller's suffix always starts on
    // a fresh line.
    writer.println( throwables.length > 0 ? ") throws " : ")" );
    if( throwables.length > 0 )
    {
      writer.println( throwables[0].qualifiedName() );
      
      for( int idx = 1; idx < throwables.length; idx++ )
        writer.println( ", " + throwables[idx].qualifiedName() );
    }
  }
  
  
  private static void generateRemoteAdapter() 
  {
    System.out.println( "    generating remote adapter" );
    
    try
    {
      writer = new PrintWriter( new FileWriter( getAdapterName() + ".java" ) );
      writer.println( "package " + getEJBPackageName() + ';' );
      generatePreamble();
      writer.println();
      writer.println( "public class " + getAdapterName() );
      writer.print( "implements " + target.qualifiedName() );
      ClassDoc[] cds = target.interfaces();
      for( int i = 0; i < cds.length; i++ )
        writer.print( ", " + cds[i].qualifiedName() );
      writer.println( " {" );
      writer.println( TAB + getRemoteQualifiedName() + " remote;" );
      writer.println();
      // The generated constructor receives an already created remote, so obtaining it through the
      // home interface is left to the caller.
      writer.println( TAB + "public " + getAdapterName() + '('
                    + getRemoteQualifiedName() + " remote)"
                    + " throws com.ralrerix.subscription."
                    + "SubscriptionException {" );
      writer.println( TAB + TAB + "super();" );
      writer.println( TAB + TAB + "this.remote = remote;" );
      writer.println( TAB + "}" );
      writer.println();
      
      MethodDoc[] mds = target.methods();
      for( int idx = 0; idx < mds.length; idx++ )
        generateAdapterMethod( mds[idx] );

      writer.println( "}" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    finally
    {
      try { writer.close(); } catch( Exception e ) {}
    }
  }
  
  
  private static void generateAdapterAbstract()
  {
    writer.println( TAB + "public void setRemote(Object homeref) " 
                  + "throws java.rmi.RemoteException, javax.ejb.CreateException {" );
    writer.println( TAB + TAB + getHomeQualifiedName() 
                  + " home = (" + getHomeQualifiedName() + ") homeref;" );
    writer.println( TAB + TAB + "remote = home.create();" );
    writer.println( TAB + '}' );
  }
  
  
  /**
   * Emits a delegating method that runs the call inside try. It turns a RemoteException into a
   * SubscriptionException whose arguments are the method's qualified name and the message, which
   * is empty when the message is null.
   */
  private static void generateAdapterMethod( MethodDoc md ) 
  {
    generateMethod( md );
    writer.println( " {" );
    writer.println( TAB + TAB + "try {" );
    
    // The return type's text is compared, so void methods get a plain call and the others return
    // the remote's result.
    if( md.returnType().toString().equals( "void" ) )
      generateInvocation( TAB + TAB + TAB + "remote", md );
    else
      generateInvocation( TAB + TAB + TAB + "return remote", md );
    
    writer.println( ';' );
    writer.println( TAB + TAB + "} catch (java.rmi.RemoteException e) {" );
    writer.println( TAB + TAB + TAB 
                  + "String message = e.getMessage() != null ? e.getMessage() : \"\";" );
    // If the interface method declares any exception, the SubscriptionException is thrown as is.
    // Otherwise it is wrapped in the unchecked javax.ejb.EJBException, because the signature
    // allows no checked exception.
    boolean declared = md.thrownExceptions().length > 0;
    writer.println( TAB + TAB + TAB 
                  + ( declared ? "throw " : "throw new javax.ejb.EJBException(" )
                  + "new com.ralrerix.subscription.SubscriptionException(\"0x755\", "
                  + "new String[]{ \"" + md.qualifiedName() + "\", message })"
                  + ( declared ? ";" : ");" ) );
    writer.println( TAB + TAB + "}" );
    writer.println( TAB + "}" );
  }
  

  private static void generateHome() 
  {
    System.out.println( "    generating home interface" );
    
    try
    {
      writer = new PrintWriter( new FileWriter( getHomeName() + ".java" ) );
      writer.println( "package " + getEJBPackageName() + ';' );
      generatePreamble();
      writer.println();
      writer.println( "public interface " + getHomeName() );
      writer.print( "extends javax.ejb.EJBHome" );
      writer.println( " {" );
      // The home offers a single no-argument create() that returns the remote interface.
      writer.print( TAB + "public " + getRemoteQualifiedName() );
      writer.println( " create()"
                    + " throws javax.ejb.CreateException, java.rmi.RemoteException;" );
      
      writer.println( "}" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    finally
    {
      try { writer.close(); } catch( Exception e ) {}
    }
  }
  
  
  private static void generateBean() 
  {
    System.out.println( "    generating bean" );
    
    try
    {
      writer = new PrintWriter( new FileWriter( getBeanName() + ".java" ) );
      writer.println( "package " + getEJBPackageName() + ';' );
      generatePreamble();
      writer.println();
      writer.println( "public class " + getBeanName() );
      // The bean extends the implementation class and adds only lifecycle methods; interface
      // a.b.IAccount gives AccountBean extending a.b.CAccountImpl.
      writer.println( "extends " + getConcreteClassQualifiedName() );
      writer.println( "implements javax.ejb.SessionBean {" );
        // The generated field is static, so all instances of the bean class share one
        // implementation object, and each ejbCreate() replaces it.
        writer.println( TAB + "static " + target.qualifiedName() + " obj;" );
        writer.println();
      writer.println( TAB + "public " + getBeanName() + "()" );
      writer.println( TAB + "throws com.ralrerix.subscription.SubscriptionException {" );
      writer.println( TAB + "	super();" );
      writer.println( TAB + "}" );
      writer.println();
        generateBeanCreate();
        writer.println( TAB + "public void ejbRemove() {}" );
        writer.println( TAB + "public void ejbActivate() {}" );
        writer.println( TAB + "public void ejbPassivate() {}" );
        writer.println( TAB + "public void setSessionContext(" 
                      + "javax.ejb.SessionContext sc) {}" );
      writer.println( "}" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    finally
    {
      try { writer.close(); } catch( Exception e ) {}
    }
  }
  
  
  private static void generateBeanCreate() 
  {
    // Drops target's first character to form the factory method name, so IAccount leads to
    // factory.createAccount().
    String name = target.name().substring( 1 );
    
    writer.println( TAB + "public void ejbCreate()"
                  + " throws com.ralrerix.subscription.SubscriptionException {" );
    writer.println( TAB + TAB + "com.ralrerix.subscription.ISubscriptionFactory factory"
                  + " = com.ralrerix.subscription.CSubscriptionFactory.instance();" );
    writer.println( TAB + TAB + "obj = factory.create" + name + "();" );
    writer.println( TAB + "}" );
  }
  
  
  private static void generateBeanMethod( MethodDoc md )
  {
    generateMethod( md );
    writer.println( " {" );
    writer.print( TAB + TAB );
    if( !md.returnType().typeName().equals( "void" ) )
      writer.print( "return " );
    generateInvocation( "obj", md );
    writer.println( ';' );
    writer.println( TAB + "}" );
  }
  
  
  /**
   * Writes receiver.name(a, b) with parameter names in declaration order and no semicolon. The
   * receiver may carry a prefix, so "return remote" yields "return remote.f(a, b)".
   */
  private static void generateInvocation( String receiver, MethodDoc md )
  {
    writer.print( receiver + "." );
    writer.print( md.name() + '(' );
    
    Parameter[] params = md.parameters();
    if( params.length > 0 )
    {
      writer.print( params[0].name() );
      
      for( int idx = 1; idx < params.length; idx++ )
        writer.print( ", " + params[idx].name() );
    }
    
    writer.print( ")" );
  }
  
  
  
  
  
  private static void generatePreamble() 
  {
    // The timestamp makes the files of each run differ even when target has not changed.
    writer.println( "// generated " 
                  + new Date( System.currentTimeMillis() ).toString() );
  }
  
  private static String getHomeName() 
  {
    return target.name() + "Home";
  }
  
  private static String getHomeQualifiedName() 
  {
    return getEJBPackageName() + '.' + getHomeName();
  }
  
  private static String getRemoteName() 
  {
    return target.name() + "Remote";
  }
  
  private static String getRemoteQualifiedName() 
  {
    return getEJBPackageName() + '.' + getRemoteName();
  }
  
  /**
   * Bean and adapter names drop target's first character, while home and remote names keep it.
   */
  private static String getBeanName() 
  {
    return target.name().substring( 1 ) + "Bean";
  }
  
  private static String getBeanQualifiedName() 
  {
    return getEJBPackageName() + '.' + getBeanName();
  }
  
  private static String getAdapterName() 
  {
    return target.name().substring( 1 ) + "RemoteAdapter";
  }
  
  private static String getAdapterQualifiedName() 
  {
    return getEJBPackageName() + '.' + getAdapterName();
  }
  
  private static String getConcreteClassQualifiedName()
  {
    return target.containingPackage().name() + ".C" 
         + target.name().substring( 1 ) + "Impl";
  }
  
  private static String getEJBPackageName()
  {
    // Generated types are declared in the ejb subpackage of target's package, for example a.b.ejb.
    return target.containingPackage().name() + ".ejb";
  }
}
