// Stand-in for the server that DraretraUtils talks to, which cannot be had here: a password-protected
// file store on 127.0.0.1. Run: java stubs/DraretraServer.java PORT PASSWORD DIR
// GET answers the file under DIR at the request's path; POST or PUT stores the body there.
// Error codes in X-Draretra-Error-Code: 1 wrong password, 2 no such file, 3 unknown method.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DraretraServer
{
	public static void main(String[] args) throws IOException
	{
		String password = args[1];
		Path dir = Files.createDirectories(Path.of(args[2]));
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()))
		{
			while (true)
			{
				try (Socket s = server.accept())
				{
					serve(s.getInputStream(), s.getOutputStream(), password, dir);
				}
				catch (IOException e)
				{
					// the client hung up in the middle of the request
				}
			}
		}
	}

	static void serve(InputStream in, OutputStream out, String password, Path dir) throws IOException
	{
		String[] request = line(in).split(" ");
		if (request.length < 2)
			return;
		Map<String, String> headers = new HashMap<>();
		for (String h = line(in); !h.isEmpty(); h = line(in))
		{
			int colon = h.indexOf(':');
			headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
		}
		int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		byte[] body = in.readNBytes(length);
		if (body.length < length)
			return;
		String method = request[0];
		Path file = dir.resolve(request[1].substring(1));
		System.out.println(method + " " + request[1] + " " + headers.get("x-draretra-filter-base"));
		if (!password.equals(headers.get("x-draretra-password")))
			answer(out, "401 Unauthorized", 1, "wrong password\n".getBytes());
		else if (method.equals("GET") && Files.isRegularFile(file))
			answer(out, "200 OK", 0, Files.readAllBytes(file));
		else if (method.equals("GET"))
			answer(out, "404 Not Found", 2, "not found\n".getBytes());
		else if (method.equals("POST") || method.equals("PUT"))
		{
			Files.write(file, body);
			answer(out, "200 OK", 0, new byte[0]);
		}
		else
			answer(out, "405 Method Not Allowed", 3, "unknown method\n".getBytes());
	}

	static String line(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	static void answer(OutputStream out, String status, int errorCode, byte[] body) throws IOException
	{
		String head = "HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n"
			+ (errorCode != 0 ? "X-Draretra-Error-Code: " + errorCode + "\r\n" : "") + "\r\n";
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(head.getBytes(StandardCharsets.ISO_8859_1));
		all.write(body);
		all.writeTo(out);
	}
}
