// Stand-in for the chat server: a Socket.IO relay on loopback. It prints what it receives and
// sends each event that a client emits, with its data, to every connected client.
const { createServer } = require("http");
const { Server } = require("socket.io");

const port = Number(process.env.PORT || 3000);
const http = createServer();
const io = new Server(http, { transports: ["websocket"] });

io.on("connection", (socket) => {
  console.log(`server: ${socket.id} connected`);
  socket.onAny((event, ...args) => {
    console.log(`server: ${socket.id} sent ${event} ${args.map((a) => JSON.stringify(a)).join(" ")}`);
    io.emit(event, ...args);
  });
  socket.on("disconnect", (reason) => console.log(`server: ${socket.id} disconnected (${reason})`));
});

http.listen(port, "127.0.0.1", () => console.log(`server: listening on 127.0.0.1:${port}`));
