package com.quatator.domXML.view;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import java.util.EnumMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * 
 * The View Factory is responsible for instantiating any view defined as a child element of the
 * QuataTorView object (e.g. basic, aggregateExistsBoolean, dateFormat, etc.) This is
 * accomplished by resolving the View classType from the built-in View class object (e.g.
 * Class type attribute), overridden by a custom class name element: viewClassName when present. In
 * either case, the class type is created using the GenericFactory. As a result of the nature
 * of the GenericFactory the custom className should implement the IView interface as well
 * as have a default constructor.
 * <p>
 * The factory has been implemented as a Singleton.
 * 
 */

public final class ViewFactory implements IResourceDestroyer
{
   
   private enum Type {
      /**
       * Names are matched case-sensitively against the 'class' attribute. 'custom' has no built-in
       * class.
       */
      basic, aggregateExistsBoolean, dateFormat, remarks, custom;
   }
  
   /**
    * The map is filled by the field initializer before the constructor registers for shutdown.
    */
   private final Map<Type, String> builtinViewClassMap = loadClassMap();
   
   /**
    * @return new instance initialised with the current built-in view class names
    */
   private Map<Type, String> loadClassMap() {
      final Map<Type, String> mapOfClasses = new EnumMap<Type, String>(Type.class);
      mapOfClasses.put(Type.basic, View.class.getName());
      mapOfClasses.put(Type.aggregateExistsBoolean, AggregateExistsBooleanView.class.getName());
      mapOfClasses.put(Type.dateFormat, DateFormatView.class.getName());
      mapOfClasses.put(Type.remarks, RemarksView.class.getName());
      return mapOfClasses;
   }

   /**
    * The view singleton
    */
   private static final ViewFactory SINGLETON = new ViewFactory();
   
   /**
    * Places the object on the shutdown orderly queue.  Only the
    * framework can construct this object
    */
   private ViewFactory()
   {
      // Runs once when the class loads. After release() empties the map, built-in types no longer
      // resolve and only a viewClassName element works.
      ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this );
   }
   
   
   /**
    * Returns the singleton instance of the ViewFactory
    * @return the singleton instance of the ViewFactory
    */
   public static ViewFactory get()
   {
      return SINGLETON;
   }
      
   /**
    * Creates and initializes the view described by the view element.
    * 
    * @param viewElement the view definition
    * @return the initialized view
    * @throws APException if the view class name cannot be resolved or the view fails to initialize
    */
   public IView create(Element viewElement) throws APException
   {
      // create an instance of the view class
      final Type type = Enum.valueOf(Type.class, viewElement.getAttributeValue("class", Type.basic.name()));
      final Element viewClassNameElement = viewElement.getChild("viewClassName");
      String viewClassName = null;
      
      // An unknown 'class' value has already thrown IllegalArgumentException from Enum.valueOf.
      // 'custom' maps to null here and needs a viewClassName element.
      viewClassName = builtinViewClassMap.get(type);
      
      if(viewClassNameElement != null) 
      {
         final String customViewClassName = viewClassNameElement.getTextTrim();
         // Whitespace-only text trims to empty and keeps the built-in class.
         if(customViewClassName != null && customViewClassName.length() > 0)
         {
            viewClassName = customViewClassName;
         }
         
      }
         
      if (viewClassName == null || viewClassName.length() == 0)
      {
         throw new APException("Could not resolve view class name from class attribute or viewClassName element");
      }
      
      // The class needs a no-argument constructor. A class not implementing IView fails this cast
      // with ClassCastException.
      final IView view = (IView)GenericFactory.create(viewClassName);
      
      // If init throws, the exception propagates and the new instance is discarded.
      view.init(viewElement);
      
      return view;
   }   
   
   /**
    * Releases all resources
    */
   public void release() throws APException {
      builtinViewClassMap.clear();
   }
}
