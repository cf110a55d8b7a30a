package com.ibm.bml.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.bml.extensions.generator.DynamicEventAdapterRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class EventBindingTest
{
   private static final String T = "com.ibm.bml.compiler.EventBindingTest$";

   /** A bean with only the one-argument addPropertyChangeListener, and a vetoable value. */
   public static class Src
   {
      private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
      private VetoableChangeSupport vcs = new VetoableChangeSupport(this);
      private String name;

      public void addPropertyChangeListener(PropertyChangeListener l)
      {
         pcs.addPropertyChangeListener(l);
      }

      public void removePropertyChangeListener(PropertyChangeListener l)
      {
         pcs.removePropertyChangeListener(l);
      }

      public void addVetoableChangeListener(VetoableChangeListener l)
      {
         vcs.addVetoableChangeListener(l);
      }

      public void removeVetoableChangeListener(VetoableChangeListener l)
      {
         vcs.removeVetoableChangeListener(l);
      }

      public void setValue(String s)
      throws PropertyVetoException
      {
         vcs.fireVetoableChange("value", null, s);
      }

      public static void veto(PropertyChangeEvent e)
      throws PropertyVetoException
      {
         throw new PropertyVetoException("vetoed", e);
      }

      public void setText(String s)
      {
         pcs.firePropertyChange("text", null, s);
      }

      public void setToolTipText(String s)
      {
         pcs.firePropertyChange("ToolTipText", null, s);
      }

      public String getName()
      {
         return name;
      }

      public void setName(String s)
      {
         name = s;
      }
   }

   public static class Log implements PropertyChangeListener, ActionListener
   {
      public String names = "";

      public void propertyChange(PropertyChangeEvent e)
      {
         names += e.getPropertyName() + ";";
      }

      public void actionPerformed(ActionEvent e)
      {
      }
   }

   /** Runs bml in BML-dependent (dep) or BML-independent output, as class name + d or i. */
   private static Object run(boolean dep, String name, String bml)
   throws Exception
   {
      BMLCompiler compiler = new BMLCompiler();

      compiler.setBMLDep(dep);
      return BML.run(compiler, name + (dep ? "d" : "i"), bml);
   }

   private static final boolean[] BOTH = {true, false};

   @Test
   public void actionScriptSetsALabelFromTheEvent()
   throws Exception
   {
      for (boolean dep : BOTH)
      {
         JPanel panel = (JPanel) run(dep, "Ev1",
            "<bean class='javax.swing.JPanel'>" +
            "<add><bean class='javax.swing.JLabel' id='lab'/></add>" +
            "<add><bean class='javax.swing.JButton'>" +
            "<property name='actionCommand' value='go'/>" +
            "<event-binding name='action'><script>" +
            "<bean source='event:arg1'><property name='actionCommand' id='cmd'/></bean>" +
            "<property target='lab' name='text'><bean source='cmd'/></property>" +
            "</script></event-binding></bean></add></bean>");

         ((JButton) panel.getComponent(1)).doClick();
         assertEquals("go", ((JLabel) panel.getComponent(0)).getText());
      }
   }

   @Test
   public void methodNameFilterRunsTheScriptForThatMethodOnly()
   throws Exception
   {
      for (boolean dep : BOTH)
      {
         JPanel panel = (JPanel) run(dep, "Ev2",
            "<bean class='javax.swing.JPanel'>" +
            "<add><bean class='javax.swing.JLabel' id='lab'/></add>" +
            "<event-binding name='mouse' filter='mouseClicked'><script>" +
            "<property target='lab' name='text'><bean source='event:arg0'/></property>" +
            "</script></event-binding></bean>");
         MouseEvent e = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);

         for (MouseListener l : panel.getMouseListeners())
         {
            l.mouseClicked(e);
            l.mousePressed(e);
            l.mouseReleased(e);
            l.mouseExited(e);
         }
         assertEquals("mouseClicked", ((JLabel) panel.getComponent(0)).getText());
      }
   }

   /** Binds a script on propertyChange of "text" that copies the new value to the name. */
   private static String named(String cls)
   {
      return "<bean class='" + cls + "' id='s'>" +
             "<event-binding name='propertyChange' filter='text'><script>" +
             "<property target='s' name='name'>" +
             "<property target='event:arg1' name='newValue'/></property>" +
             "</script></event-binding></bean>";
   }

   @Test
   public void propertyNameFilterWithAndWithoutATwoArgumentAddMethod()
   throws Exception
   {
      for (boolean dep : BOTH)
      {
         Src src = (Src) run(dep, "Ev3", named(T + "Src"));

         src.setText("x");
         src.setToolTipText("t");
         assertEquals("x", src.getName());
      }

      JLabel label = (JLabel) run(true, "Ev4", named("javax.swing.JLabel"));

      label.setText("x");
      label.setToolTipText("t");
      assertEquals("x", label.getName());
   }

   @Test
   public void scriptVetoReachesTheEventSource()
   throws Exception
   {
      for (boolean dep : BOTH)
      {
         Src src = (Src) run(dep, "Ev7", "<bean class='" + T + "Src'>" +
            "<event-binding name='vetoableChange'><script>" +
            "<call-method target='class:" + T + "Src' name='veto'><bean source='event:arg1'/>" +
            "</call-method></script></event-binding></bean>");

         try
         {
            src.setValue("x");
            fail("the veto was lost");
         }
         catch (PropertyVetoException ex)
         {
         }
      }
   }

   @Test
   public void listenerBeanIsAddedWithThePropertyName()
   throws Exception
   {
      JLabel label = (JLabel) BML.run("Ev5",
         "<bean class='javax.swing.JLabel'>" +
         "<event-binding name='propertyChange' filter='text'><bean class='" + T + "Log'/>" +
         "</event-binding></bean>");
      Log log = (Log) label.getPropertyChangeListeners("text")[0];

      label.setText("x");
      label.setToolTipText("t");
      assertEquals("text;", log.names);
   }

   private static void assertError(String message, String bml)
   throws Exception
   {
      BMLCompiler compiler = new BMLCompiler();

      BML.compile(compiler, "Ev6", bml);
      assertTrue(BML.err, BML.err.contains(message));
      assertEquals(1, compiler.getErrorCount());
   }

   @Test
   public void unknownEventAndFilteredListenerBeanAreErrors()
   throws Exception
   {
      assertError("JLabel does not emit action events",
         "<bean class='javax.swing.JLabel'><event-binding name='action'>" +
         "<script/></event-binding></bean>");
      assertError("The <filter> attribute \"actionPerformed\" is not supported",
         "<bean class='javax.swing.JButton'>" +
         "<event-binding name='action' filter='actionPerformed'><bean class='" + T + "Log'/>" +
         "</event-binding></bean>");
   }

   @Test
   public void registryKeepsTheAdapterItMadeOrWasGiven()
   throws Exception
   {
      DynamicEventAdapterRegistry registry = new DynamicEventAdapterRegistry();
      Class adapter = registry.lookup(ActionListener.class);

      assertTrue(ActionListener.class.isAssignableFrom(adapter));
      assertSame(adapter, registry.lookup(ActionListener.class));
      registry.register(ActionListener.class, Log.class);
      assertSame(Log.class, registry.lookup(ActionListener.class));
   }
}
