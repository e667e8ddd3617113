/*
 * Streams a compiled JasperReports report to the client as a PDF. doGet takes the report location
 * from request values, confirms the .jasper file lies inside the module's jasperreports folder
 * under the web root, and fills it with parameters parsed from the params XML by handleURL. The
 * data comes either from a new default-connector connection or from beans supplied by a named
 * AbstractDataFactory. The PDF is buffered so its length is known before writing.
 */
package wsa.transport.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jdbc.JdbcUtils;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import util.StringUtils;

import wsa.connector.ConnectorManager;
import wsa.security.SessionRegistry;
import wsa.util.ContentTypeUtil;
import wsa.view.jasperreports.AbstractDataFactory;
import wsa.view.jasperreports.PrintParamsHandler;

/**
 * 输出Jasperreports的pdf
 */
public class JasperReportsPdfController extends HttpServlet{
	private static final int OUTPUT_BYTE_ARRAY_INITIAL_SIZE=4096;
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String module=null;
		String jasperName=null;
		String factoryClass=null;
		boolean silentPrint=false;//默认不打印
		// Names match ignoring case, so JASPER=x fills jasperName as well; only the exact value
		// "1" turns silentPrint on.
		Enumeration<String> names=req.getParameterNames();
		while(names.hasMoreElements()){
			String key=names.nextElement();
			if("module".equalsIgnoreCase(key)){
				module=req.getParameter(key);
			}else if("jasper".equalsIgnoreCase(key)){
				jasperName=req.getParameter(key);
			}else if("factoryClass".equalsIgnoreCase(key)){
				factoryClass=req.getParameter(key);
			}else if("silentPrint".equalsIgnoreCase(key)){
				String silentValue=req.getParameter(key);
				if("1".equals(silentValue)){
					silentPrint=true;
				}
			}
		}
		if(module==null||jasperName==null){
			throw new NullPointerException("存在空的参数!");
		}
		// Builds webroot/module/jasperreports/name.jasper, e.g. module sales and jasper daily give
		// webroot/sales/jasperreports/daily.jasper; rootPath and realPath are kept for the
		// containment check.
		StringBuffer path=new StringBuffer();
		path.append(this.getServletContext().getRealPath("/"));
		String rootPath=path.toString();
		//Jetty gives the web root without a trailing separator
		path.append("/");
		path.append(module);
		path.append("/");
		path.append("jasperreports");
		path.append("/");
		String realPath=path.toString();

		//设置XML参数内容到Map中
		Map<String,Object> map=new HashMap<String,Object>();
		// Unlike the others, params is read by its exact name; the declaration is prepended so the
		// parser reads the fragment as UTF-8, and an empty value adds no parameters.
		String printxml=req.getParameter("params");
		printxml=StringUtils.iso8859ToUtf8(printxml);
		if(printxml!=null && printxml.length()>0){
			printxml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+printxml;
			handleURL(printxml,map);
		}
		
		path.append(jasperName).append(".jasper");
		// Both checks use canonical paths, so a ".." in module or jasper that leaves the web root
		// or the module's jasperreports folder ends the request.
		if(!isWithin(new File(rootPath),new File(realPath))
				||!isWithin(new File(realPath),new File(path.toString()))){
			throw new ServletException("非法的报表路径!");
		}
		FileInputStream fis=new FileInputStream(path.toString());
		JasperReport jreport=null;
		try {
			jreport=(JasperReport)JRLoader.loadObject(fis);
		} catch (JRException e1) {
			throw new IOException(e1);
		} finally {
			fis.close();
		}
		
		JasperPrint jprint=null;
		
		ConnectorManager connMgr=ConnectorManager.getInstance();
		Connection conn=null;
		try{
			conn=connMgr.getDefaultConnector().getNewConnection();
			// Put after the XML parameters, these two replace any same-named values from params.
			map.put("REPORT_CONNECTION", conn);
			map.put("REPORT_REAL_PATH", realPath);
			//用参数来传真实路径，
			if(factoryClass==null){
				jprint=JasperFillManager.fillReport(jreport, map, conn);
			}else{
				Class<?> clasz=Class.forName(factoryClass,false,JasperReportsPdfController.class.getClassLoader()).asSubclass(AbstractDataFactory.class);
				AbstractDataFactory dataFactory=(AbstractDataFactory)clasz.newInstance();
				Map<String,Object> m=new HashMap<String,Object>();
				m.putAll(map);
				m.put("jdbc_connection", conn);
				Collection<Object> col=dataFactory.getBeanCollection(m);
				jprint=JasperFillManager.fillReport(jreport, map,new JRBeanCollectionDataSource(col));
			}
		}catch(Exception e){
			throw new IOException(e);
		}finally{
			JdbcUtils.closeConnection(conn);
		}
		
		OutputStream out=resp.getOutputStream();
		resp.setContentType(ContentTypeUtil.getContentType("pdf"));
		JRPdfExporter exporter=new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jprint);
		exporter.setParameter(JRPdfExporterParameter.METADATA_TITLE, jasperName);	
		exporter.setParameter(JRPdfExporterParameter.METADATA_AUTHOR,SessionRegistry.getInstance().getUser(req.getSession().getId()).getUserName());
		exporter.setParameter(JRPdfExporterParameter.METADATA_CREATOR, "report-server");
		if(silentPrint){
			exporter.setParameter(JRPdfExporterParameter.PDF_JAVASCRIPT, "this.print(false);");
		}
		// Buffering first lets Content-Length be set to the exact size before any byte is sent.
		ByteArrayOutputStream baos=new ByteArrayOutputStream(OUTPUT_BYTE_ARRAY_INITIAL_SIZE);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
		try{
			exporter.exportReport();
			resp.setContentLength(baos.size());
			baos.writeTo(out);
			baos.close();
			out.flush();
			out.close();
		}catch(Exception e){
			throw new IOException(e);
		}
	}
	
	/**
	 * After both paths are canonicalised, target must equal base or start with base plus a
	 * separator; the separator stops sibling prefixes, e.g. base /srv/app and target
	 * /srv/appx/r.jasper fail since /srv/appx/ does not start with /srv/app/.
	 */
	private static boolean isWithin(File base,File target)throws IOException{
		String b=base.getCanonicalPath();
		String t=target.getCanonicalPath();
		if(t.equals(b)){
			return true;
		}
		return t.startsWith(b.endsWith(File.separator)?b:b+File.separator);
	}
	
	protected void handleURL(String xml,Map<String,Object> map)throws IOException{
		ByteArrayInputStream bais=new ByteArrayInputStream(xml.getBytes("UTF-8"));
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try{			
			//禁止加载外部实体
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Parameter entities and external DTDs are off as well, so a DOCTYPE in params loads
			// nothing from outside.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader parser = saxParser.getXMLReader();
			PrintParamsHandler handler = new PrintParamsHandler(map);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(bais));
		}catch(Exception e){
			throw new IOException(e);
		}
	}
}
