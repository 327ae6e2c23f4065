/*
 * Writes two icon-pack XML files, drawable.xml and appfilter.xml, into the folder
 * ICondy/<blendIconPackName>/xml on external storage, by building a DOM tree and serializing it
 * with an indenting Transformer. Each public method builds a fresh document under a "resources"
 * root, fills it, and writes it in one pass. The appfilter builders share private helpers in a
 * fixed order: iconback, iconupon and iconmask first, then calendar entries, then the themed
 * components via processAppFilter, and last the unthemed components. Errors are printed and
 * swallowed, so callers get no signal that a file was not written.
 */
package ind.fem.black.rayyan.blendicons;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import ind.fem.black.rayyan.blendicons.icon.IconInfo;
import ind.fem.black.rayyan.blendicons.icon.IconPack;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtil {
	/**
	 * Emits a "version" element with text 1, then one item element per list entry whose drawable
	 * attribute is the name as given, in list order; a null or empty list yields a file with only
	 * the version element, and duplicate names are written again.
	 */
	public static void createDrawableXmlUsingDomParser(List<String> completeDrawableName){
		// Output path is rebuilt on every call from the static BlendActivity.blendIconPackName, so
		// that field must be set before calling; an existing drawable.xml is overwritten.
		String drawablexmlpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator + "xml" + File.separator
				+ "drawable.xml";

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("resources");
			doc.appendChild(rootElement);

			Element version = doc.createElement("version");
			version.appendChild(doc.createTextNode("1"));
			rootElement.appendChild(version);

			if(completeDrawableName!=null && completeDrawableName.size()>0){
				for(int i=0;i<completeDrawableName.size();i++){
					String drawableName = completeDrawableName.get(i);
					Attr attr = doc.createAttribute("drawable");
					attr.setValue(drawableName);
					Element category = doc.createElement("item");
					category.setAttributeNode(attr);
					rootElement.appendChild(category);
				}
			}
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(drawablexmlpath));

			// Any parser, transformer or other exception, including a missing target folder, lands
			// in the catch blocks below and is only printed.
			transformer.transform(source, result);

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds appfilter.xml from the icon pack's extra layers, the caller's calendar list and the
	 * IconInfo list stored in appfiltermap under ManualIconPickerActivity.iconPack combined with
	 * BlendActivity.defaultIconPack. The four maps are local and only feed processAppFilter and
	 * the size printouts. A null ip throws inside the try and is only printed, so no file is
	 * written.
	 */
	public static void createAppFilterXmlUsingDomParser(HashMap<String,List<IconInfo>> appfiltermap,
														HashMap<String,String>unthemedMap ,List<IconInfo>calenderIcons,
														List<IconInfo> modifiedCalendarIcon,IconPack ip ){
		String appFilterxmlpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator + "xml" + File.separator
				+ "appfilter.xml";

		try {
			// Keys of all four maps are component names; values are drawable names or calendar
			// prefixes.
			Map<String, String>duplicateMap=new HashMap<>();
			Map<String, String>originalMap=new HashMap<>();
			Map<String, String>calendarDuplicateMap=new HashMap<>();
			Map<String, String>calendarOriginalMap=new HashMap<>();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("resources");
			doc.appendChild(rootElement);
			// Order matters for the file layout: iconback, then iconupon, then iconmask, all
			// before any calendar or item element.
			createIconBack(ip.getIconBackList(),doc,rootElement);
			createIconMaskAndIconUpon(ip,doc,rootElement);

			// Calendar elements from modifiedCalendarIcon are appended as given and are not
			// entered into calendarDuplicateMap, so processAppFilter can still emit a calendar
			// element for the same component.
			if(modifiedCalendarIcon!=null && modifiedCalendarIcon.size()>0){
				for(int j=0;j<modifiedCalendarIcon.size();j++){
					IconInfo ii = modifiedCalendarIcon.get(j);
					String componentname = ii.getComponentName();

					String calenderprefix =ii.getPrefix();
					Element calenderattr = doc.createElement("calendar");

					Attr prefixattr = doc.createAttribute("prefix");
					prefixattr.setValue(calenderprefix);
					Attr componentattr = doc.createAttribute("component");
					componentattr.setValue("ComponentInfo{"+componentname+"}");
					calenderattr.setAttributeNode(componentattr);
					calenderattr.setAttributeNode(prefixattr);

					rootElement.appendChild(calenderattr);
				}
			}

			List<IconInfo> iInfo = appfiltermap.get(ManualIconPickerActivity.iconPack+BlendActivity.defaultIconPack);
			// Themed entries are written here; components that are values of unthemedMap are held
			// back so the loop below writes them once with their unthemed drawable.
			processAppFilter(iInfo,doc,rootElement,unthemedMap,originalMap,duplicateMap,calendarOriginalMap,calendarDuplicateMap,calenderIcons);

			//write the rest of theme icons
			if(unthemedMap!=null && unthemedMap.size()>0){
				Iterator<Entry<String, String>> iterator = unthemedMap.entrySet().iterator();
				while(iterator.hasNext()){
					Entry<String, String>entry = iterator.next();
					String cmpName=entry.getValue();
					String drawableName = entry.getKey();
					Attr drawableattr = doc.createAttribute("drawable");
					String fileName = IconInfo.drawableName2drawableNameInFileMap.get(cmpName);
					if(!TextUtils.isEmpty(fileName)){
						drawableattr.setValue(fileName);
					}else{
						drawableattr.setValue(drawableName);
					}

					Attr componentattr = doc.createAttribute("component");
					componentattr.setValue("ComponentInfo{"+cmpName+"}");
					Element item = doc.createElement("item");
					item.setAttributeNode(componentattr);
					item.setAttributeNode(drawableattr);
					rootElement.appendChild(item);
				}
			}


			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(appFilterxmlpath));

			transformer.transform(source, result);
			// originalMap counts distinct component strings seen, duplicateMap those accepted for
			// writing; the calendar maps do the same for calendar prefixes.
			System.out.println("original>>"+originalMap.size());
			System.out.println("duplicate>>"+duplicateMap.size());
			System.out.println("originalcalendar>>"+calendarOriginalMap.size());
			System.out.println("duplicatecalendar>>"+calendarDuplicateMap.size());
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as createAppFilterXmlUsingDomParser; the only difference is the key used to fetch
	 * the IconInfo list from appfiltermap.
	 */
	public static void createAppFilterXmlUsingDomParserAdvanced(HashMap<String,List<IconInfo>> appfiltermap,
																HashMap<String,String>unthemedMap ,List<IconInfo>calenderIcons,
																List<IconInfo> modifiedCalendarIcon,IconPack ip ){
		String appFilterxmlpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator + "xml" + File.separator
				+ "appfilter.xml";

		try {
			Map<String, String>duplicateMap=new HashMap<>();
			Map<String, String>originalMap=new HashMap<>();
			Map<String, String>calendarDuplicateMap=new HashMap<>();
			Map<String, String>calendarOriginalMap=new HashMap<>();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("resources");
			doc.appendChild(rootElement);
			createIconBack(ip.getIconBackList(),doc,rootElement);
			createIconMaskAndIconUpon(ip,doc,rootElement);

			if(modifiedCalendarIcon!=null && modifiedCalendarIcon.size()>0){
				for(int j=0;j<modifiedCalendarIcon.size();j++){
					IconInfo ii = modifiedCalendarIcon.get(j);
					String componentname = ii.getComponentName();

					String calenderprefix =ii.getPrefix();
					Element calenderattr = doc.createElement("calendar");

					Attr prefixattr = doc.createAttribute("prefix");
					prefixattr.setValue(calenderprefix);
					Attr componentattr = doc.createAttribute("component");
					componentattr.setValue("ComponentInfo{"+componentname+"}");
					calenderattr.setAttributeNode(componentattr);
					calenderattr.setAttributeNode(prefixattr);

					rootElement.appendChild(calenderattr);
				}
			}


			// Key is ManualIconPickerActivity.iconPack combined with 0 rather than with
			// BlendActivity.defaultIconPack; a missing key gives null, which processAppFilter
			// treats as an empty list.
			List<IconInfo> iInfo = appfiltermap.get(ManualIconPickerActivity.iconPack+0);
			processAppFilter(iInfo,doc,rootElement,unthemedMap,originalMap,duplicateMap,calendarOriginalMap,calendarDuplicateMap,calenderIcons);

			//write the rest of theme icons
			if(unthemedMap!=null && unthemedMap.size()>0){
				Iterator<Entry<String, String>> iterator = unthemedMap.entrySet().iterator();
				while(iterator.hasNext()){
					Entry<String, String>entry = iterator.next();
					String cmpName=entry.getValue();
					String drawableName = entry.getKey();
					Attr drawableattr = doc.createAttribute("drawable");
					String fileName = IconInfo.drawableName2drawableNameInFileMap.get(cmpName);
					if(!TextUtils.isEmpty(fileName)){
						drawableattr.setValue(fileName);
					}else{
						drawableattr.setValue(drawableName);
					}

					Attr componentattr = doc.createAttribute("component");
					componentattr.setValue("ComponentInfo{"+cmpName+"}");
					Element item = doc.createElement("item");
					item.setAttributeNode(componentattr);
					item.setAttributeNode(drawableattr);
					rootElement.appendChild(item);
				}
			}


			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(appFilterxmlpath));

			transformer.transform(source, result);
			System.out.println("original>>"+originalMap.size());
			System.out.println("duplicate>>"+duplicateMap.size());
			System.out.println("originalcalendar>>"+calendarOriginalMap.size());
			System.out.println("duplicatecalendar>>"+calendarDuplicateMap.size());
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only the list size is used; the drawables are not read. For three entries one iconback
	 * element is written with img0="iconback0", img1="iconback1", img2="iconback2"; a null or
	 * empty list writes no element.
	 */
	private static void createIconBack(List<Drawable>list,Document doc,Element rootElement){
		if(list!=null && list.size()>0){
			Element iconbackattr = doc.createElement("iconback");
			for(int j=0;j<list.size();j++){
				Attr imgattr = doc.createAttribute("img"+j);
				imgattr.setValue("iconback"+j);
				iconbackattr.setAttributeNode(imgattr);
			}
			rootElement.appendChild(iconbackattr);
		}
	}

	/**
	 * Each flag adds its own element with a single img1 attribute, iconupon first and iconmask
	 * second, so a pack with both gets two elements.
	 */
	private static void createIconMaskAndIconUpon(IconPack ip,Document doc,Element rootElement){
		if(ip.hasIconUpon()){
			Element iconbackattr = doc.createElement("iconupon");
			Attr imgattr = doc.createAttribute("img1");
			imgattr.setValue("iconupon");
			iconbackattr.setAttributeNode(imgattr);
			rootElement.appendChild(iconbackattr);
		}

		if(ip.hasIconMask()){
			Element iconbackattr = doc.createElement("iconmask");
			Attr imgattr = doc.createAttribute("img1");
			imgattr.setValue("iconmask");
			iconbackattr.setAttributeNode(imgattr);
			rootElement.appendChild(iconbackattr);
		}
	}

	/**
	 * Walks the IconInfo list in order and decides per entry whether to write a calendar element,
	 * an item element or nothing. It fills the caller's maps as it goes, and those maps are what
	 * make later repeats of the same component and drawable or prefix pair be skipped.
	 */
	private static void processAppFilter (List<IconInfo> iInfo ,Document doc,Element rootElement,HashMap<String,String>unthemedMap,
										  Map<String, String>originalMap,Map<String, String>duplicateMap
			, Map<String, String>calendarOriginalMap,Map<String, String>calendarDuplicateMap,List<IconInfo>calenderIcons){

		if(iInfo!=null && iInfo.size()>0){
			for(int j=0;j<iInfo.size();j++){
				boolean hasThemedCalendarIcon=false;
				IconInfo ii = iInfo.get(j);
				String drawableName = ii.getDrawableName();
				String componentname = ii.getComponentName();
				List<String>cList = Arrays.asList(componentname.split("/"));

				// Recorded before any duplicate check, so originalMap holds every component name,
				// later values overwriting earlier ones.
				originalMap.put(componentname, drawableName);

				String calenderprefix = "";
				// An entry is a themed calendar only if its component matches one in calenderIcons
				// ignoring case and its own drawable name passes isCalender; the first matching
				// calendar icon supplies the prefix.
				for(IconInfo icon :calenderIcons){
					if(icon.getComponentName().equalsIgnoreCase(componentname)){
						if(isCalender(drawableName)){
							hasThemedCalendarIcon=true;
							calenderprefix = icon.getPrefix();
							break;
						}
					}
				}
				if(hasThemedCalendarIcon){
					calendarOriginalMap.put(componentname, calenderprefix);
					// A repeated component and prefix pair, compared ignoring case, skips the
					// entry completely, so no item is written for it either.
					if(!checkDuplicate(calendarDuplicateMap,calenderprefix,componentname)){
						calendarDuplicateMap.put(componentname, calenderprefix);
					}else{
						continue;
					}
				}

				// Second filter on the component and drawable pair; a calendar entry that passed
				// the prefix check can still be dropped here.
				if(!checkDuplicate(duplicateMap,drawableName,componentname)){
					duplicateMap.put(componentname, drawableName);
					Attr componentattr = doc.createAttribute("component");
					componentattr.setValue("ComponentInfo{"+componentname+"}");

					if(hasThemedCalendarIcon){
						Element calenderattr = doc.createElement("calendar");
						Attr prefixattr = doc.createAttribute("prefix");
						prefixattr.setValue(calenderprefix);
						calenderattr.setAttributeNode(componentattr);
						calenderattr.setAttributeNode(prefixattr);
						rootElement.appendChild(calenderattr);
					}else if (unthemedMap!=null && unthemedMap.size()>0){
						if(!unthemedMap.containsValue(componentname)){
							Attr drawableattr = doc.createAttribute("drawable");
							// The file-name map is keyed by component name; an empty or null
							// result falls back to the drawable name from the IconInfo.
							String fileName = IconInfo.drawableName2drawableNameInFileMap.get(componentname);
							if(!TextUtils.isEmpty(fileName)){
								drawableattr.setValue(fileName);
							}else{
								drawableattr.setValue(drawableName);
							}
							Element item = doc.createElement("item");
							item.setAttributeNode(componentattr);
							item.setAttributeNode(drawableattr);
							rootElement.appendChild(item);
						}
					}else {
						Attr drawableattr = doc.createAttribute("drawable");

						String fileName = IconInfo.drawableName2drawableNameInFileMap.get(componentname);
						if(!TextUtils.isEmpty(fileName)){
							drawableattr.setValue(fileName);
						}else{
							drawableattr.setValue(drawableName);
						}

						Element item = doc.createElement("item");
						item.setAttributeNode(componentattr);
						item.setAttributeNode(drawableattr);
						rootElement.appendChild(item);
					}
				}
			}
		}



	}

	/**
	 * Scans every entry rather than using a map lookup so both the component and the value compare
	 * ignoring case. Example: with "com.a/.B" mapped to "icon_a", checking drawable "ICON_A" for
	 * component "com.a/.b" returns true, while "icon_b" returns false.
	 */
	private static boolean checkDuplicate(Map<String, String>duplicateMap,String drawableName,String componentname){
		boolean duplicateFlag = false;
		Iterator<Map.Entry<String, String>> entries = duplicateMap.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, String> entry = entries.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if(key.equalsIgnoreCase(componentname)
					&& value.equalsIgnoreCase(drawableName)){
				duplicateFlag=true;
				break;
			}
		}
		return duplicateFlag;
	}

	// a name whose last "_" is followed by one or two characters counts as a calendar icon
	private static boolean isCalender(String drawableName){
		boolean flag = false;
		// The substring keeps the underscore itself, so lengths 2 and 3 mean one or two characters
		// after it: "calendar_12" gives "_12" and passes, "clock_hand" gives "_hand" and fails,
		// and a name with no underscore fails.
		int index = drawableName.lastIndexOf("_");
		if(index!=-1){
			String subString = drawableName.substring(index, drawableName.length());
			if(subString!=null ){
				if(subString.length()==2 ||subString.length()==3 ){
					flag=true;
				}
			}
		}
		return flag;
	}

}
