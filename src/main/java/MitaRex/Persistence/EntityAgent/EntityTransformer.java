package MitaRex.Persistence.EntityAgent;

import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ManyToMany;
import MitaRex.Persistence.Annotations.ManyToOne;
import MitaRex.Persistence.Annotations.OneToMany;
import MitaRex.Persistence.Annotations.OneToOne;
import MitaRex.Persistence.Annotations.Transient;
import MitaRex.Persistence.EntityTable;
import MitaRex.Persistence.Types.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.annotation.Annotation;

/**
 * 
 * This class implements ClassFileTransformer interface used to provide necessary instrumentation
 * features for entity objects.
 */
public class EntityTransformer implements ClassFileTransformer {

  /**
   * Replaced with the default pool on every transform call; instrumentEntityProp uses it to look
   * up EntityTable.
   */
  private ClassPool pool;

  /**
   * 
   * This method is responsible for providing instrumentation for entity classes.
   * It is invoked whenever a class is being defined or redefined.
   */
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
      throws IllegalClassFormatException {

    // getDefault returns one shared pool, so classes made by earlier calls stay cached in it.
    pool = ClassPool.getDefault();

    try {
      // Passing false replaces a class of this name that an earlier load left frozen in the pool,
      // so a class loaded again, by another loader or redefined, is instrumented too.
      CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer), false);

      // We check only entity classes.
      if (!ctClass.hasAnnotation(Entity.class)) {
        // Every loaded class passes through here, so non-entity classes are handed back as they
        // came.
        return classfileBuffer;
      }

      // If the entity class is defined as frozen then we will defrost it here
      // and later freeze.
      boolean frozen = false;
      if (ctClass.isFrozen()) {
        frozen = true;
        ctClass.defrost();
      }

      // Instrument the entity class for lazily get of entity properties.
      byte[] byteCode = instrumentEntityClass(ctClass);

      // Freeze the entity class again if it was frozen before.
      if (frozen) {
        ctClass.freeze();
      }

      return byteCode;
    } catch (IOException ex) {
      // A thrown exception lets the class load as if this transformer had made no change.
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, ex);
      throw new RuntimeException("Couldn't load class: " + className + " for checking the entity transformation.");
    } catch (RuntimeException e) {
      // Any failure during instrumentation leaves the class unchanged.
    }

    // Reached only after a RuntimeException from the helpers, such as a missing getter or an
    // unreadable fetch mode.
    return classfileBuffer;
  }

  /**
   * 
   * This method is responsible for providing instrumentation for entity class.
   * It creates and adds new property _entTableObj to the entity class which is
   * used for EntityTable data operations when some values need to be fetched.
   * Also, it invokes fetch method for entity property: '_entTableObj.Fetch(property, obj)'
   * at the beginning of property getter.
   * 
   * @param ctClass
   *          - class definition.
   * @return the byte[] array with transformed bytecode
   * @throws IOException
   *           the IO exceptions.
   */
  private byte[] instrumentEntityClass(CtClass ctClass) throws IOException {

    // Get entity class properties.
    CtField[] properties = ctClass.getDeclaredFields();

    // Check whether each property will be lazily fetched.
    for (int i = 0; i < properties.length; i++) {
      // The field array is read before _entTableObj is added, so the new field is never itself
      // instrumented.
      if (!properties[i].hasAnnotation(Transient.class)) {
        instrumentEntityProp(properties[i], ctClass);
      }
    }

    try {
      // toBytecode leaves ctClass frozen in the pool, so it cannot be edited again without
      // defrost.
      return ctClass.toBytecode();
    } catch (CannotCompileException ex) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, ex);
      throw new RuntimeException("Couldn't instrument class: " + ctClass.getName() + " for lazily fetch.");
    }
  }

  /**
   * 
   * This method is responsible for providing instrumentation for entity property.
   * It invokes fetch method for entity property: '_entTableObj.Fetch(property, obj)'
   * at the beginning of property getter. 
   * 
   * @param ctProp
   *          - property definition.
   * @param ctClass
   *          - class definition.
   */
  private void instrumentEntityProp(CtField ctProp, CtClass ctClass) {
    // If property has lazy fetchMode then it will be runtime fetched from the
    // data source. For this firstly we will add an EntityTable field to the
    // class that will do the fetch and secondly we will instrument the
    // property getter to call the fetch for the property.

    if (isPropLazy(ctProp)) {
      // Add to the entity class field that instance of EntityTable class.
      if (!isEntityTableObjAdded(ctClass)) {
        // Added once per class, on the first lazy property; later lazy properties reuse the same
        // field.
        try {
          // Populate field definition.
          CtField ctEntTableObj = new CtField(pool.get(EntityTable.class.getName()), Constants.entTableObjName, ctClass);
          // The field has no initializer, so it stays null until assigned elsewhere; the inserted
          // Fetch call needs it set before a lazy getter runs.
          ctEntTableObj.setModifiers(Modifier.PUBLIC);

          // Get the runtime visible annotations of the new field.
          FieldInfo fInfo = ctEntTableObj.getFieldInfo();
          AnnotationsAttribute fAnnotAtr = (AnnotationsAttribute) fInfo.getAttribute(AnnotationsAttribute.visibleTag);
      
          // Check if there are any annotations.
          if (fAnnotAtr == null)
              fAnnotAtr = new AnnotationsAttribute(fInfo.getConstPool(), AnnotationsAttribute.visibleTag);
              
          // Mark field as transient.
          ClassFile cf = ctClass.getClassFile();
          // Tagging it Transient marks it, per that annotation, as a field that is not persisted.
          Annotation tAnnot = new Annotation(Transient.class.getName(), cf.getConstPool());
          fAnnotAtr.addAnnotation(tAnnot);
          fInfo.addAttribute(fAnnotAtr);
          
          // Add field to the class.
          ctClass.addField(ctEntTableObj);
        } catch (NotFoundException ex) {
          Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, ex);
          throw new RuntimeException("Couldn't load EntityTable class: " + ctClass.getName() + " from the class pool.");
        } catch (CannotCompileException e) {
          Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
          throw new RuntimeException("Couldn't add field _entTableObj in the class " + ctClass.getName() + " for lazy fetch instrumentation.");
        }
      }

      // Add to the getter method the call to the fetch (_entTableObj.Fetch("prop",
      // this)).
      
      // Find the getter of the property.
      CtMethod getter = findGetter(ctProp, ctClass);
      try {
        // Example: for property items this puts _entTableObj.Fetch("items", this); at the start of
        // getItems, so it runs on every call.
        getter.insertBefore(Constants.entTableObjName + ".Fetch(\"" + ctProp.getName() + "\", this);");
      } catch (CannotCompileException e) {
        Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
        throw new RuntimeException("Couldn't add fetch call in the getter method: " + getter.getName() + " in EntityTable class: " + ctClass.getName() + " for lazy fetch instrumentation.");
      }
    }
  }

  /**
   * 
   * This method is used to check whether the entity property (column) is
   * annotated as lazy fetch.
   * 
   * @param ctProp
   *          - property definition.
   * @return true if the property is lazy, false otherwise.
   */
  private boolean isPropLazy(CtField ctProp) {
    
    // The first matching annotation in this order decides; a Column fetchMode counts only without
    // a relationship annotation.
    try {
      // Check if the property is lazy.
      if (ctProp.hasAnnotation(OneToOne.class)) {
        return checkLazyFetchMode(ctProp.getAnnotation(OneToOne.class));
      } else if (ctProp.hasAnnotation(OneToMany.class)) {
        return checkLazyFetchMode(ctProp.getAnnotation(OneToMany.class));
      } else if (ctProp.hasAnnotation(ManyToOne.class)) {
        return checkLazyFetchMode(ctProp.getAnnotation(ManyToOne.class));
      } else if (ctProp.hasAnnotation(ManyToMany.class)) {
        return checkLazyFetchMode(ctProp.getAnnotation(ManyToMany.class));
      } else if (ctProp.hasAnnotation(Column.class)) {
        return checkLazyFetchMode(ctProp.getAnnotation(Column.class));
      }
    } catch (ClassNotFoundException ex) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, ex);
      throw new RuntimeException("Couldn't check if property: " + ctProp.getName() + " is lazily fetched.");
    }

    // Fields with none of these annotations are always treated as eager.
    return false;
  }
  
  /**
   * The method finds the getter of the property by its conventional name.
   * 
   * @param ctProp
   *          - property definition.
   * @param ctClass
   *          - class definition.
   * @return the getter method.
   */
  private CtMethod findGetter(CtField ctProp, CtClass ctClass) {
     // Example: field orderId gives getOrderId. Only get-prefixed names are looked up, so an
     // isActive getter would not match.
     String getterName = "get" + ctProp.getName().substring(0, 1).toUpperCase() 
     	                 + ctProp.getName().substring(1);
     
     // The getter takes no parameters.
     CtClass[] parameterTypes = null;
     
     try {
       // A missing getter throws here, which makes transform return the class unchanged.
       return ctClass.getDeclaredMethod(getterName, parameterTypes);
     } catch (NotFoundException e) {
       Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
       throw new RuntimeException("Couldn't find getter for property: " + ctProp.getName() + ".");
     }
  }

  /**
   * 
   * This method is used to check whether the _entTableObj field has already
   * been added to the entity class.
   * 
   * @param entityClass
   *          - entity class definition.
   * @return true if the field is present, false otherwise.
   */
  private boolean isEntityTableObjAdded(CtClass entityClass) {
    try {
      return entityClass.getDeclaredField(Constants.entTableObjName) != null;
    } catch (SecurityException ex) {
      Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
      throw new RuntimeException("Couldn't check if the class: " + entityClass.getName() + " has already been instrumented.");
    } catch (NotFoundException e) {
      // Javassist reports an absent field by throwing NotFoundException rather than returning
      // null, so this is the usual not-yet-added path.
      return false;
    }
  }

  /**
   * 
   * This method is used to check whether property (column) is annotated as lazy
   * fetch.
   * 
   * @param obj
   *          - an instance of the annotation defining fetch mode.
   * @return true if the property is lazy, false otherwise.
   */
  private boolean checkLazyFetchMode(Object obj) {
    Object fetchMode = null;
    Object lazyMode = null;

    try {
      // fetchMode is read by reflection, so no cast to an annotation type from this class's loader
      // is needed.
      Method fetchModeMethod = obj.getClass().getDeclaredMethod("fetchMode");
      fetchMode = fetchModeMethod.invoke(obj);
    } catch (NoSuchMethodException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    } catch (SecurityException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    } catch (IllegalAccessException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    } catch (IllegalArgumentException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    } catch (InvocationTargetException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    }

    // If reading fetchMode failed above, it is still null and this throws NullPointerException,
    // which transform catches.
    ClassLoader loader = fetchMode.getClass().getClassLoader();
    
    // Load FetchMode through the loader of the fetched value so that the
    // LAZY constant is compared within the same class loader.
    Class<?> cls = null;
    try {
      // This string must match FetchMode's fully qualified name; a rename or move needs it updated
      // too.
      cls = loader.loadClass("MitaRex.Persistence.Types.FetchMode");
    } catch (ClassNotFoundException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    }
    
    try {
      Field lazyField = cls.getDeclaredField("LAZY");
      lazyMode = lazyField.get(null);
    } catch (NoSuchFieldException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    } catch (SecurityException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    } catch (IllegalAccessException e) {
      Logger.getLogger(EntityTransformer.class.getName()).log(Level.SEVERE, null, e);
    }

    // Enum constants are singletons per loader, so equals is true only when both values come from
    // the same FetchMode class.
    return fetchMode.equals(lazyMode);
  }
}
