/*
 * One short example of the library: each call of FuzeInCommunication against the server at the URL
 * given as its argument, such as the stand-in in stubs/. It prints each answer labelled with its call.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.obdanex.FuzeInCommunication;

public class Example
{
	public static void main(String[] args) throws Exception
	{
		FuzeInCommunication fuzeIn = new FuzeInCommunication();
		fuzeIn.setFuzeInConnection(args[0], 30000, 10000, 3);
		JSONObject data = new JSONObject().put("greeting", "hello");

		System.out.println("callService: " + fuzeIn.callService("my-key", data));
		System.out.println("sendFuzeInRequest(action, data): " + fuzeIn.sendFuzeInRequest("list", data));
		System.out.println("sendFuzeInRequest(action, key, data): " + fuzeIn.sendFuzeInRequest("list", "my-key", data));
		NameValuePair[] extras = { new BasicNameValuePair("page", "2") };
		System.out.println("sendFuzeInRequest(action, key, data, extras): "
				+ fuzeIn.sendFuzeInRequest("list", "my-key", data, extras));

		Path folder = Files.createTempDirectory("fuzein-example");
		Path upload = Files.write(folder.resolve("upload.txt"), "some text".getBytes(StandardCharsets.UTF_8));
		System.out.println("uploadData: " + fuzeIn.uploadData("my-key", upload.toString()));

		File download = folder.resolve("download/answer.txt").toFile();
		fuzeIn.downloadData("my-key", download.getPath(), data);
		System.out.println("downloadData: " + new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));

		fuzeIn.releaseConnection();
	}
}
