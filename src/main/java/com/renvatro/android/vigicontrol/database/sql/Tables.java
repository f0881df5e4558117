/*
 * Reads the bundled sql.xml asset once, when the object is built, and keeps the text of the first
 * Sql element inside each Table element as a list of SQL strings. Callers read that list through
 * getTables and can append more statements with addTable; these go after the asset's statements.
 */
package com.renvatro.android.vigicontrol.database.sql;

import android.content.res.AssetManager;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Tables {
	private List<String> tables = new ArrayList<String>();

	public Tables(){
		loadData();
	}
	
	public List<String> getTables() {
		return tables;
	}

	public void addTable(String sql) {
		tables.add(sql);
	}

	private void loadData(){
		try{
			AssetManager am = RenvaTroApplication.getAppContext().getAssets();		   
			InputStream is = am.open("sql.xml");
			
			// The lines are joined with no separator, so line breaks inside the XML are dropped
			// before parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    String xml = "", line;		    
			while ((line = reader.readLine()) != null) {
			    xml += line;
			}
			reader.close();

			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is2 = new InputSource();
		    is2.setCharacterStream(new StringReader(xml));

		    Document doc = db.parse(is2); 
			doc.getDocumentElement().normalize();
		    
			NodeList tablas = doc.getElementsByTagName("Table");
			for (int i = 0; i < tablas.getLength(); i++) {
				
				Element elemento = (Element) tablas.item(i);
				NodeList items = elemento.getElementsByTagName("Sql");
				Element element = (Element) items.item(0);
                Node child = element.getFirstChild();
                // A Sql element with no child node, such as an empty one, is skipped rather than
                // added as null.
                if (child != null) {
                	String sql = child.getNodeValue();
                	tables.add(sql);
                }
			}

		}catch(Exception e){
			// Any failure ends loading and leaves the list holding the statements added before it.
			// This includes a missing asset, bad XML, or a Table without a Sql element.
			return;
		}
		
	}
	
}
